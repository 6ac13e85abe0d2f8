/*
 * Runs a TcpStarter on its own thread and exercises it over real loopback sockets and the platform
 * MBean server. The shipped configuration comes from calling the servlet's private parseConfig
 * reflectively, and its port is replaced by one found free just before, so the test does not
 * depend on the shipped port. The first test ends with the MBean stop and then checks that the
 * thread ended, the MBean is gone and the port refuses connections. The second shows that an
 * already bound port makes the constructor throw.
 */
package de.lanritro.integration.starter.tcp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.server.iXserv;
import de.lanritro.integration.server.license.TestLicense;
import de.lanritro.integration.starter.tcp.TcpStarter.TcpConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The listener of the shipped repository-0 tcpstarter.xml (moved to a free loopback port) runs the sample
 * process for each connection and replies status + result; TcpStarterClient's command line talks to it; the MBean
 * stops it. Without a licence the process is refused and the connection closes with no reply.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class TcpStarterTest {

	private static final MBeanServer MBS = ManagementFactory.getPlatformMBeanServer();
	private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

	@SuppressWarnings("unchecked")
	private static List<TcpConfig> shippedConfig() throws Exception {
		// parseConfig is private, hence setAccessible; an exception thrown inside it arrives
		// wrapped in InvocationTargetException.
		Method parse = TcpStarterServlet.class.getDeclaredMethod("parseConfig");
		parse.setAccessible(true);
		return (List<TcpConfig>) parse.invoke(new TcpStarterServlet());
	}

	/**
	 * Port 0 lets the OS pick a free port, which is released again on return; another process
	 * could still take it before TcpStarter binds it.
	 */
	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0, 1, LOOPBACK)) {
			return socket.getLocalPort();
		}
	}

	private static byte[] exchange(int port, String input) throws IOException {
		try (Socket socket = new Socket(LOOPBACK, port)) {
			// Every read is limited to 30 s, so a listener that never closes fails the exchange
			// instead of hanging.
			socket.setSoTimeout(30_000);
			socket.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
			// Half-closing the output marks the end of the request while the input stays open;
			// readAllBytes then returns when the server closes, giving an empty array if it closed
			// without replying.
			socket.shutdownOutput();
			return socket.getInputStream().readAllBytes();
		}
	}

	@Test
	void shippedListenerRunsSampleAndRepliesStatusAndResult(@TempDir Path dir) throws Exception {
		List<TcpConfig> configs = shippedConfig();
		assertEquals(1, configs.size());
		TcpConfig config = configs.get(0);
		assertEquals("1", config.x4User);
		assertEquals("Sample/Sample.wrf", config.x4Process);
		assertTrue(config.sendStatus);
		assertTrue(config.ip.isLoopbackAddress());

		config.port = freePort();
		TcpStarter starter = new TcpStarter(iXserv.INSTANCE, config);
		Thread listener = new Thread(starter, "test-tcp-starter");
		listener.start();
		ObjectName name = starter.getObjectName();
		try {
			// Registration may happen after the thread starts, so the test polls for up to 100 ×
			// 50 ms = 5 s before reading attributes.
			for (int i = 0; i < 100 && !MBS.isRegistered(name); i++) {
				Thread.sleep(50);
			}
			assertEquals(config.port, MBS.getAttribute(name, "Port"));
			assertEquals(Boolean.TRUE, MBS.getAttribute(name, "IsRunning"));
			assertEquals("Sample/Sample.wrf", MBS.getAttribute(name, "X4Process"));

			// no licence: the run is refused, the connection ends without status or result
			assertArrayEquals(new byte[0], exchange(config.port, "<order><id>1</id></order>"));

			TestLicense.install();
			try {
				Path in = Files.writeString(dir.resolve("in.xml"), "<order><id>1</id></order>");
				Path out = dir.resolve("out.xml");
				ByteArrayOutputStream printed = new ByteArrayOutputStream();
				PrintStream stdout = System.out;
				// The client prints the run status to System.out, so it is captured here and the
				// original stream is put back in finally, even if main throws.
				System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
				try {
					TcpStarterClient.main(new String[] { LOOPBACK.getHostAddress(), String.valueOf(config.port),
							in.toString(), out.toString() });
				} finally {
					System.setOut(stdout);
				}
				// The status of the sample run is expected as a line reading "1" in the captured
				// output.
				assertTrue(printed.toString(StandardCharsets.UTF_8).lines().anyMatch("1"::equals), printed.toString());
				assertEquals("<round>2</round>", DocumentHelper.parseText(Files.readString(out)).getRootElement().asXML());
			} finally {
				TestLicense.remove();
			}
		} finally {
			MBS.invoke(name, "stopPort", null, null);
		}
		// the listener ends once its blocked accept has seen the close
		listener.join(10_000);
		assertFalse(listener.isAlive());
		assertFalse(starter.getIsRunning());
		assertFalse(MBS.isRegistered(name));
		// After stopPort nothing listens on the port, so the connection attempt throws an
		// IOException such as ConnectException.
		assertThrows(IOException.class, () -> new Socket(LOOPBACK, config.port).close());
	}

	@Test
	void busyPortFailsTheStarter() throws Exception {
		// The test keeps this port bound, so the TcpStarter constructor cannot bind it and throws
		// IOException before any thread exists.
		try (ServerSocket busy = new ServerSocket(0, 1, LOOPBACK)) {
			TcpConfig config = new TcpConfig();
			config.ip = LOOPBACK;
			config.port = busy.getLocalPort();
			config.x4User = "1";
			config.x4Process = "Sample/Sample.wrf";
			assertThrows(IOException.class, () -> new TcpStarter(iXserv.INSTANCE, config));
		}
	}
}
