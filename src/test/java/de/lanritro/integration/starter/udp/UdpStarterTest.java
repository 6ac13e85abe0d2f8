/*
 * Writes a recording process into a temporary repository, points a UdpStarter at a loopback port
 * and sends it single datagrams, then reads what the process received through RecordingModule. The
 * same listener gets a refused datagram first and a licensed one afterwards, so it has to keep
 * running after a refusal. The MBean name is built here from port and host, and stopPort through
 * that name ends the listener thread.
 */
package de.lanritro.integration.starter.udp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.server.ProcessTestRepository;
import de.lanritro.integration.server.iXserv;
import de.lanritro.integration.server.license.TestLicense;
import de.lanritro.integration.server.Keywords;
import de.lanritro.integration.starter.RecordingModule;
import de.lanritro.integration.starter.udp.UdpStarter.UdpConfig;

import java.lang.management.ManagementFactory;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * A listener (on a free loopback port) starts its process once
 * per datagram with &lt;Udp&gt;&lt;Client/&gt;&lt;Data&gt;Base64&lt;/Data&gt;&lt;/Udp&gt;; without a licence the
 * start is refused and the listener goes on; the MBean stops it.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class UdpStarterTest {

	private static final MBeanServer MBS = ManagementFactory.getPlatformMBeanServer();
	private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

	private static void send(int port, String text) throws Exception {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		// The sender binds an ephemeral loopback port and is closed right after sending, so it
		// never reads a reply.
		try (DatagramSocket socket = new DatagramSocket(0, LOOPBACK)) {
			socket.send(new DatagramPacket(data, data.length, LOOPBACK, port));
		}
	}

	@Test
	void datagramStartsTheProcess() throws Exception {
		try (ProcessTestRepository repository = new ProcessTestRepository();
				DatagramSocket free = new DatagramSocket(0, LOOPBACK)) {
			String process = repository.write("udp.wrf", ProcessTestRepository.workflow("", RecordingModule.class.getName(), "", false));
			UdpConfig config = new UdpConfig();
			config.ip = LOOPBACK;
			config.port = free.getLocalPort();
			config.x4User = repository.name;
			config.x4Process = "P/udp.wrf";
			free.close();
			iXserv.INSTANCE.checkAvailability(config.x4User, config.x4Process);

			UdpStarter starter = new UdpStarter(iXserv.INSTANCE, config);
			Thread listener = new Thread(starter, "test-udp-starter");
			listener.start();
			ObjectName name = new ObjectName("de.lanritro." + Keywords.INSTANCENAME + ".UdpStarter:port=" + config.port
					+ ",host=" + config.ip);
			try {
				// no licence: the start is refused, nothing runs, the listener goes on
				send(config.port, "refused");
				// 500 ms without a record shows that the refused datagram started nothing.
				assertNull(RecordingModule.next(process, 500));

				TestLicense.install();
				try {
					send(config.port, "hello");
					String input = RecordingModule.next(process, 20_000);
					assertNotNull(input);
					Element udp = DocumentHelper.parseText(input).getRootElement();
					assertEquals("Udp", udp.getName());
					// Data holds the sent payload in Base64, so the raw datagram bytes travel
					// through XML unchanged.
					assertEquals("aGVsbG8=", udp.elementText("Data"));
					assertNotNull(udp.elementText("Client"));
					// the licence stays until the run has ended
					for (int i = 0; i < 200 && iXserv.INSTANCE.getInstanceCount(config.x4User, config.x4Process) > 0; i++) {
						Thread.sleep(50);
					}
				} finally {
					TestLicense.remove();
				}
				// These checks run after the licence is removed, showing that the listener's MBean
				// stays registered without a licence.
				assertTrue(MBS.isRegistered(name));
				assertEquals(config.port, MBS.getAttribute(name, "Port"));
				assertEquals("P/udp.wrf", MBS.getAttribute(name, "X4Process"));
			} finally {
				MBS.invoke(name, "stopPort", null, null);
			}
			// After stopPort the listener thread has to end within 10 s.
			listener.join(10_000);
			assertFalse(listener.isAlive());
			assertFalse(starter.getIsRunning());
			assertFalse(MBS.isRegistered(name));
		}
	}
}
