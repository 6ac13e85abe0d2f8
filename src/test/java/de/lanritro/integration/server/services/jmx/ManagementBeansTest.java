/*
 * Looks up the MBeans that iXserv's boot registers in the platform MBean server and calls them
 * through typed JMX proxies. The first test reads X4Management, SavepointManagement,
 * ProcessIdGenerator and LicenseManagement. The second uses X4Management to take a freshly written
 * process out of service and back in, and confirms each change with iXserv.checkInService.
 */
package de.lanritro.integration.server.services.jmx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.server.Keywords;
import de.lanritro.integration.server.ProcessTestRepository;
import de.lanritro.integration.server.iXserv;
import de.lanritro.integration.server.license.LicenseManagementMBean;
import de.lanritro.integration.server.utils.ProcessIdGenerator;
import de.lanritro.integration.server.utils.ProcessIdGeneratorMBean;

import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;

import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

/**
 * The MBeans iXserv's boot registers, used through the platform MBean server.
 */
class ManagementBeansTest {

	private static final MBeanServer MBS = ManagementFactory.getPlatformMBeanServer();

	private static <T> T bean(String name, Class<T> type) throws MalformedObjectNameException {
		ObjectName objectName = new ObjectName("de.lanritro." + Keywords.INSTANCENAME + ":name=" + name);
		// Checking registration first gives a failure that names the bean; a JMX proxy to an
		// unregistered name would only fail on its first call.
		assertTrue(MBS.isRegistered(objectName), name);
		return JMX.newMBeanProxy(MBS, objectName, type);
	}

	@Test
	void beansAreRegisteredAtBootAndAnswer() throws Exception {
		// touching INSTANCE boots the server
		assertNotNull(iXserv.INSTANCE.pTable);

		X4ManagementMBean x4 = bean("X4Management", X4ManagementMBean.class);
		// Expects that no workflow of this JVM is running at this moment.
		assertEquals(0, x4.runningWorkflowCount());
		assertTrue(x4.cacheStatistics().contains("engine"));

		// A pid of -1 is expected to match no savepoint.
		assertTrue(bean("SavepointManagement", SavepointManagementMBean.class).listByPid(-1).isEmpty());

		ProcessIdGeneratorMBean ids = bean("ProcessIdGenerator", ProcessIdGeneratorMBean.class);
		long counter = ids.getCurrentCounterValue();
		ProcessIdGenerator.generatePID();
		// The proxy sees the counter that the static generatePID advances move by exactly one,
		// which only holds if no other thread makes a pid in between.
		assertEquals(counter + 1, ids.getCurrentCounterValue());
		assertTrue(ids.getExtensionActive());

		// without a licence file: NO_LICENSE; an invalid licence is refused and changes nothing
		LicenseManagementMBean licence = bean("LicenseManagement", LicenseManagementMBean.class);
		assertEquals("NO_LICENSE", licence.getStatus());
		// A bare license element is answered INVALID_LICENSE, and the next getStatus shows that
		// the refused install left the state unchanged.
		assertEquals("INVALID_LICENSE", licence.installLicense("<license/>".getBytes(StandardCharsets.UTF_8), true));
		assertEquals("NO_LICENSE", licence.getStatus());
	}

	@Test
	void processIsSetOutOfAndInService() throws Exception {
		X4ManagementMBean x4 = bean("X4Management", X4ManagementMBean.class);
		try (ProcessTestRepository repository = new ProcessTestRepository()) {
			String url = repository.write("a.wrf", ProcessTestRepository.workflow("", "Dummy", "", false));
			// checkInService takes the repository name and project-relative path separately, while
			// the MBean takes the full URL returned by write.
			assertTrue(iXserv.INSTANCE.checkInService(repository.name, "P/a.wrf"));

			x4.setOutOfService(url);
			assertFalse(iXserv.INSTANCE.checkInService(repository.name, "P/a.wrf"));
			x4.setInService(url);
			assertTrue(iXserv.INSTANCE.checkInService(repository.name, "P/a.wrf"));
		}
	}
}
