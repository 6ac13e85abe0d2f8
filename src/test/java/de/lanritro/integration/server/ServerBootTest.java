/*
 * Checks the state iXserv reaches on first access with the shipped configuration. The server must
 * not be in ERROR and the licence status must be NO_LICENSE. The bootstrap listeners must have
 * seen initialize and then serverStarted, and the sample process must be in service in the process
 * table.
 */
package de.lanritro.integration.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.server.license.LicenseManagement;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * iXserv boots with the shipped X4config.xml and repository.
 */
class ServerBootTest {

	@Test
	void bootsWithShippedConfigurationWithoutLicence() {
		iXserv server = iXserv.INSTANCE;

		// repository 0 holds fa_definitions.xml and fopuserconfig.xml, so startup did not fail
		assertNotEquals(iXserv.ERROR, server.getState());
		assertEquals("NO_LICENSE", LicenseManagement.INSTANCE.getStatus());
		// the listeners are told in order; licenseLoaded only comes with a valid licence
		assertEquals(List.of("initialize", "serverStarted"), RecordingBootstrapListener.CALLS.subList(0, 2));
		assertFalse(RecordingBootstrapListener.CALLS.contains("licenseLoaded"));
		// the sample process is known to the process table
		assertTrue(server.pTable.getInfo("1/Sample/Sample.wrf").isInService());
	}
}
