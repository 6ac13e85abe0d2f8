/*
 * Sets and clears an in-memory licence in LicenseManagement for tests. install builds a Bought
 * licence for the running server version with one Development server and replaces the management
 * state with it. remove replaces the state with an empty ManagementState. The nested extension
 * boots iXserv before a test class and calls remove after each test, so a licence installed by one
 * test cannot reach the next.
 */
package de.lanritro.integration.server.license;

import de.lanritro.integration.server.iXserv;
import de.lanritro.integration.server.license.model.License;
import de.lanritro.integration.server.license.model.LicenseType;
import de.lanritro.integration.server.license.model.ServerType;
import de.lanritro.integration.server.license.model.Version;

import java.util.Date;

import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Test fixture: the test's own call puts an in-memory licensed state into LicenseManagement, so tests
 * can begin behind the licence gate. No licence file or key is made; no production path calls this.
 */
public final class TestLicense {

	private TestLicense() {
	}

	public static void install() {
		License license = new License();
		// createdOn is 60,000 ms before now and validUntil 3,600,000 ms after now, so the licence
		// holds for about an hour from install.
		license.createdOn = new Date(System.currentTimeMillis() - 60_000L);
		license.validUntil = new Date(System.currentTimeMillis() + 3_600_000L);
		license.type = LicenseType.Bought;
		// Only the first space-separated token of the server version string is used; for example
		// "4.1 build 7" would give version 4.1.
		license.serverVersion = new Version(LicenseManagement.getServerVersion().split(" ")[0]);
		license.servercounts.put(ServerType.Development, 1L);
		// The process count is read once, at install time, and stored in the new state.
		LicenseManagement.INSTANCE.managementState.set(new ManagementState(null, license, ProcessCounter.count()));
	}

	public static void remove() {
		LicenseManagement.INSTANCE.managementState.set(new ManagementState());
	}

	/** JUnit extension (@ExtendWith): iXserv boots before the tests of the class, and each test ends with no licence. */
	public static final class RemovedAfterEach implements BeforeAllCallback, AfterEachCallback {
		@Override
		public void beforeAll(ExtensionContext context) {
			// Reading INSTANCE forces iXserv's class initialisation, which boots the server before
			// any test of the class runs.
			iXserv.INSTANCE.getClass();
		}

		@Override
		public void afterEach(ExtensionContext context) {
			remove();
		}
	}
}
