package de.lanritro.integration.server.license;

import de.lanritro.integration.server.license.model.License;
import de.lanritro.integration.server.license.model.LicenseType;
import de.lanritro.integration.server.license.model.ServerType;
import de.lanritro.integration.server.license.model.Version;

import java.util.Date;

/**
 * Test fixture: the test's own call puts an in-memory licensed state into LicenseManagement, so tests
 * can begin behind the licence gate. No licence file or key is made; no production path calls this.
 */
public final class TestLicense {

	private TestLicense() {
	}

	public static void install() {
		License license = new License();
		license.createdOn = new Date(System.currentTimeMillis() - 60_000L);
		license.validUntil = new Date(System.currentTimeMillis() + 3_600_000L);
		license.type = LicenseType.Bought;
		license.serverVersion = new Version(LicenseManagement.getServerVersion().split(" ")[0]);
		license.servercounts.put(ServerType.Development, 1L);
		LicenseManagement.INSTANCE.managementState.set(new ManagementState(null, license, ProcessCounter.count()));
	}

	public static void remove() {
		LicenseManagement.INSTANCE.managementState.set(new ManagementState());
	}
}
