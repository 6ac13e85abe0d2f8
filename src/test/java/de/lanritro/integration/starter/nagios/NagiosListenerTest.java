/*
 * Tests the Nagios listener by running its Server on the test's executor, writing an NDO data
 * stream to its TCP port over loopback, and checking which process runs result. A test picks a
 * free port, builds a configuration from the shipped NagiosListener.properties or for a temporary
 * repository, starts the server with listen, installs the licence and sends STREAM; ShippedProcess
 * or RecordingModule then shows the run. After each test, stop removes the licence, stops any
 * server and shuts the executor down. The reload test instead works through NagiosStarterServlet
 * and its MBean on the shipped port.
 */
package de.lanritro.integration.starter.nagios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.server.Keywords;
import de.lanritro.integration.server.ProcessTestRepository;
import de.lanritro.integration.server.iXserv;
import de.lanritro.integration.server.license.TestLicense;
import de.lanritro.integration.starter.RecordingModule;
import de.lanritro.integration.starter.ShippedProcess;
import de.lanritro.x4.server.project.repository.ServerConfiguration;
import de.lanritro.x4.server.project.repository.internal.beans.RepositoryRelativeFilePath;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Nagios listener. Nagios' ndomod sends its data stream (NDO protocol) to the listener's TCP port; each event
 * of type 213 goes through the configured stylesheets to the configured process. The listener runs on a free loopback
 * port here (the shipped configuration's port 5668 is only bound by the reload test).
 */
class NagiosListenerTest {

	/** A header package, an event of type 212 and one of type 213, as ndomod sends them. */
	private static final String STREAM = "HELLO\nPROTOCOL: 2\nAGENT: NDOMOD\nAGENTVERSION: 1.4b9\nSTARTTIME: 1700000000\n"
			+ "DISPOSITION: REALTIME\nCONNECTION: TCPSOCKET\nCONNECTTYPE: INITIAL\nINSTANCENAME: default\nSTARTDATADUMP\n\n"
			+ "212:\n1=1\n4=1700000001.000000\n53=web01\n999\n\n"
			+ "213:\n1=701\n4=1700000002.000000\n53=web01\n114=HTTP\n95=CRITICAL - Socket timeout\n999\n\n";

	/**
	 * JUnit creates a new instance for each test by default, so shutdownNow in stop ends only this
	 * test's threads.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private Server server;

	@BeforeAll
	static void boot() {
		// Referring to iXserv.INSTANCE makes that class initialise before any test reads the
		// configuration or runs a process.
		iXserv.INSTANCE.getClass();
	}

	@AfterEach
	void stop() {
		TestLicense.remove();
		if (server != null) {
			server.stop();
		}
		executor.shutdownNow();
	}

	/**
	 * Reads the shipped configuration afresh on every call, so each test can change its own copy.
	 */
	private static Properties shippedConfiguration() throws IOException {
		Properties configuration = new Properties();
		try (InputStream in = ServerConfiguration.INSTANCE.read(new RepositoryRelativeFilePath("NagiosListener.properties"))) {
			configuration.load(in);
		}
		return configuration;
	}

	/** The listener on port for the process of the test repository, without stylesheets. */
	private static Properties configuration(int port, ProcessTestRepository repository, String process) {
		Properties configuration = new Properties();
		configuration.setProperty("port", String.valueOf(port));
		configuration.setProperty("x4user", repository.name);
		// x4process_path is the process key without "<repository>/".
		configuration.setProperty("x4process_path", process.substring(repository.name.length() + 1));
		return configuration;
	}

	/**
	 * Port 0 asks for any free loopback port; the socket is closed at once, leaving the port for
	 * the listener to bind.
	 */
	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	/** Connects to the listener at 127.0.0.1, waiting up to 5 s for it to listen. */
	private static Socket connect(int port) throws Exception {
		// Up to 101 attempts 50 ms apart, because the listener starts on the executor after listen
		// returns and may not accept yet; the last failure is rethrown.
		for (int i = 0;; i++) {
			try {
				return new Socket(InetAddress.getLoopbackAddress(), port);
			} catch (IOException e) {
				if (i == 100) {
					throw e;
				}
				Thread.sleep(50);
			}
		}
	}

	private void listen(Properties configuration) throws Exception {
		// The constructor already checks the configuration, as incompleteConfigurationsAreRefused
		// shows; the listening happens in the submitted task.
		server = new Server(configuration, executor);
		executor.submit(server);
	}

	private static void send(int port, String stream) throws Exception {
		// Writes the whole stream as US-ASCII, which covers every character in it, then closes the
		// socket.
		try (Socket socket = connect(port); OutputStream out = socket.getOutputStream()) {
			out.write(stream.getBytes(StandardCharsets.US_ASCII));
		}
	}

	@Test
	void aDataStreamSentToTheListenerRunsTheConfiguredProcess() throws Exception {
		Properties configuration = shippedConfiguration();
		int port = freePort();
		// Only the port is replaced, so the shipped user, process and stylesheets stay in use.
		configuration.setProperty("port", String.valueOf(port));
		// Made before the listener starts, so only a run caused by this stream counts.
		ShippedProcess process = new ShippedProcess(configuration.getProperty("x4user"), configuration.getProperty("x4process_path"));
		listen(configuration);
		TestLicense.install();

		send(port, STREAM);

		assertTrue(process.ran(), "1/Nagios/NagiosEvent.wrf did not run");
	}

	@Test
	void onlyEventsOfType213ReachTheProcessThroughTheStylesheetsInTheOrderOfTheirNumbers() throws Exception {
		try (ProcessTestRepository repository = new ProcessTestRepository()) {
			String process = repository.write("event.wrf", ProcessTestRepository.workflow("", RecordingModule.class.getName(), "", false));
			int port = freePort();
			Properties configuration = configuration(port, repository, process);
			// numeric order: xsl_2 before xsl_10
			configuration.setProperty("xsl_10", "x4db:/" + repository.write("outer.xsl", wrap("outer")));
			configuration.setProperty("xsl_2", "x4db:/" + repository.write("inner.xsl", wrap("inner")));
			listen(configuration);
			TestLicense.install();

			send(port, STREAM);

			// Expected: the type-213 event as NagiosEvent with one _<field> element per line,
			// wrapped first by inner (xsl_2) and then by outer (xsl_10); the type-212 event must
			// not arrive.
			String event = RecordingModule.next(process);
			assertNotNull(event, "no event reached the process");
			assertEquals("<outer><inner><NagiosEvent typ=\"213\"><_1>701</_1><_4>1700000002.000000</_4><_53>web01</_53><_114>HTTP</_114>"
					+ "<_95>CRITICAL - Socket timeout</_95><_999/></NagiosEvent></inner></outer>",
					DocumentHelper.parseText(event).getRootElement().asXML());
			// A second input, which could only come from the type-212 event, must not arrive
			// within 500 ms.
			assertNull(RecordingModule.next(process, 500), "another event reached the process");
		}
	}

	@Test
	void emptyStylesheetEntriesAreIgnored() throws Exception {
		try (ProcessTestRepository repository = new ProcessTestRepository()) {
			String process = repository.write("event.wrf", ProcessTestRepository.workflow("", RecordingModule.class.getName(), "", false));
			int port = freePort();
			Properties configuration = configuration(port, repository, process);
			// An empty numbered entry and an empty non-numeric one; in
			// incompleteConfigurationsAreRefused, xsl_a with a value is refused.
			configuration.setProperty("xsl_2", "");
			configuration.setProperty("xsl_b", "");
			listen(configuration);
			TestLicense.install();

			send(port, STREAM);

			assertNotNull(RecordingModule.next(process), "no event reached the process");
		}
	}

	/**
	 * A stylesheet that wraps the whole input document in the given element.
	 */
	private static String wrap(String element) {
		return "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:template match=\"/\"><" + element
				+ "><xsl:copy-of select=\".\"/></" + element + "></xsl:template></xsl:stylesheet>";
	}

	@Test
	void incompleteConfigurationsAreRefused() throws Exception {
		// Each case changes one key of the shipped configuration: an empty or non-numeric port, an
		// empty user or path, an xsl_1 pointing at missing.xsl, and a non-numeric stylesheet key
		// with a value; the joined key=value names the failing case.
		for (String[] change : new String[][] { { "port", "" }, { "port", "56x8" }, { "x4user", "" }, { "x4process_path", "" },
				{ "xsl_1", "x4db:/0/nagios/missing.xsl" }, { "xsl_a", "x4db:/0/nagios/NagiosEvent.xsl" } }) {
			Properties configuration = shippedConfiguration();
			configuration.setProperty(change[0], change[1]);
			// Only construction is checked; nothing is submitted to the executor.
			assertThrows(Server.InvalidConfigurationException.class, () -> new Server(configuration, executor), String.join("=", change));
		}
	}

	@Test
	void reloadThroughTheMBeanStartsTheListenerOfTheShippedConfigurationAgainAndDestroyUnregistersTheMBean() throws Exception {
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		ObjectName name = new ObjectName("de.lanritro." + Keywords.INSTANCENAME + ":name=NagiosStarter");
		// The shipped port, not a free one, because init uses the shipped configuration; connect
		// then shows that the listener is listening.
		int port = Integer.parseInt(shippedConfiguration().getProperty("port"));
		NagiosStarterServlet servlet = new NagiosStarterServlet();
		boolean registeredAfterDestroy;
		try {
			servlet.init();
			assertTrue(mbs.isRegistered(name));
			// Connecting and closing at once only checks that the port accepts.
			connect(port).close();

			// reload must return TRUE and leave a listener on the same port.
			assertEquals(Boolean.TRUE, mbs.invoke(name, "reload", null, null));
			connect(port).close();
		} finally {
			// The registration is read right after destroy and removed by hand if it remains, so a
			// failure does not leave the MBean for later tests; the assertion comes only after
			// that cleanup.
			servlet.destroy();
			registeredAfterDestroy = mbs.isRegistered(name);
			if (registeredAfterDestroy) {
				mbs.unregisterMBean(name);
			}
		}
		assertFalse(registeredAfterDestroy, "the MBean is still registered after destroy");
	}
}
