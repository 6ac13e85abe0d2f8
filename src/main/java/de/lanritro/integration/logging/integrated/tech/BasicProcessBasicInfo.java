/*
 * A value-type ProcessBasicInfo: equals and hashCode both use the user id and the process name,
 * and either of them may be null.
 */
package de.lanritro.integration.logging.integrated.tech;

import de.lanritro.Copyright;

import java.util.Objects;

@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public class BasicProcessBasicInfo implements ProcessBasicInfo {

	private static final long serialVersionUID = 4925185374712960313L;

	private final String userId;
	private final String processName;

	public BasicProcessBasicInfo(String userId, String processName) {
		this.userId = userId;
		this.processName = processName;
	}

	@Override
	public String getUserId() {
		return userId;
	}

	@Override
	public String getProcessName() {
		return processName;
	}

	@Override
	public int hashCode() {
		return Objects.hash(userId, processName);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Only instances of this class or its subclasses can be equal, so another ProcessBasicInfo
		// implementation with the same names is not.
		if (!(obj instanceof BasicProcessBasicInfo)) {
			return false;
		}
		BasicProcessBasicInfo other = (BasicProcessBasicInfo) obj;
		return Objects.equals(userId, other.userId) && Objects.equals(processName, other.processName);
	}

	/**
	 * "user/process", e.g. "1/Project/content/Process.wrf".
	 */
	@Override
	public String toString() {
		// Gives the same text as getUserIdAndProcessName; a null part prints as "null".
		return userId + "/" + processName;
	}
}
