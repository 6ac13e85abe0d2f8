/*
 * Identifies a process by repository and path; the default method joins them with a slash, so "1"
 * and "Project/content/Process.wrf" give "1/Project/content/Process.wrf".
 */
package de.lanritro.integration.logging.integrated.tech;

import de.lanritro.Copyright;

import java.io.Serializable;

/**
 * Names a process: the repository (user) that owns it and its path inside that repository, e.g.
 * "1" and "Project/content/Process.wrf". Serializable because it is part of stored savepoints.
 */
@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public interface ProcessBasicInfo extends Serializable {

	String getUserId();

	String getProcessName();

	/** "user/processName", the form GlobalAccess lists processes in. */
	default String getUserIdAndProcessName() {
		return getUserId() + "/" + getProcessName();
	}
}
