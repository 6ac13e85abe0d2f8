/*
 * Result codes for a license operation. Each code records whether it counts as success and whether
 * a forced request may override it. shouldReplaceFile combines these two flags with the caller's
 * force flag, and forStatus maps a LicenseStatus onto a code.
 */
package de.lanritro.integration.server.license;

import de.lanritro.x4.server.shared.license.beans.LicenseStatus;

public enum ReturnCode {
	OK(true, true), INVALID_LICENSE(false, true), EXPIRED(false, true), INCOMPATIBLE(false, true), WRONG_VERSION(false, true), TOO_YOUNG(false, true), NO_WRITE(false, false), RESTART(true, false), ERROR(false, false);
	private final boolean		ok;
	private final boolean		forceable;

	private ReturnCode(boolean ok, boolean forceable) {
		this.ok = ok;
		this.forceable = forceable;
	}

	public boolean shouldReplaceFile(boolean force) {
		// EXPIRED gives true when forced and false otherwise; NO_WRITE and ERROR stay false even
		// when forced, and RESTART always gives true.
		return ok || (force && forceable);
	}

	public static ReturnCode forStatus(LicenseStatus status) {
		switch (status) {
			case EXPIRED:
				return EXPIRED;
			case OK:
				return OK;
			case WRONG_VERSION:
				return WRONG_VERSION;
			case INVALID_LICENSE:
				return INVALID_LICENSE;
			case TOO_YOUNG:
				return TOO_YOUNG;
			// NO_LICENSE has no code of its own and maps to ERROR; INCOMPATIBLE, NO_WRITE and
			// RESTART are never produced here.
			case NO_LICENSE:
			case ERROR:
				return ERROR;
			default:
				return ERROR;

		}
	}
}
