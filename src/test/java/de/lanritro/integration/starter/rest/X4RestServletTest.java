/*
 * Runs one servlet instance through a single ordered scenario: first without a licence, then with
 * TestLicense installed, then through its platform MBean, so later assertions depend on earlier
 * steps leaving the servlet registered and active. Requests go through the Http helper, which
 * returns status, headers and body. An appender collects every event of the x4.log.http logger
 * tree so the assertions can search the rendered messages. Nested finally blocks undo the setup in
 * reverse order: licence first, then appender and level, then the servlet registration.
 */
package de.lanritro.integration.starter.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.server.Keywords;
import de.lanritro.integration.server.license.TestLicense;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.Test;

/**
 * X4RestServlet with the shipped x4db:/0/restconfig.xml. Without a licence every request is
 * answered 503; behind the licence gate /rest/sample runs the sample process, the other shipped nodes
 * answer, each request is logged by the HTTP logging, and the servlet's MBean works.
 */
class X4RestServletTest {

	/**
	 * Request body for the sample POSTs; the sample process is expected to answer it with
	 * <round>2</round>.
	 */
	private static final String ORDER = "<order><id>1</id></order>";

	@Test
	void shippedConfigurationAnswers503WithoutLicenceAndRunsTheSampleBehindTheGate() throws Exception {
		Http.boot();
		X4RestServlet servlet = Http.init(new X4RestServlet(), "RestJ12Test", null);
		// CopyOnWriteArrayList allows appends from any logging thread while the test thread
		// streams over the list.
		List<String> httpLog = new CopyOnWriteArrayList<>();
		Logger logger = Logger.getLogger("x4.log.http");
		// Each entry is logger name plus rendered message, so assertions can match child loggers
		// such as x4.log.http.processend by prefix; child events reach this appender through
		// log4j's default additivity.
		AppenderSkeleton appender = new AppenderSkeleton() {
			@Override
			protected void append(LoggingEvent event) {
				httpLog.add(event.getLoggerName() + " " + event.getRenderedMessage());
			}

			@Override
			public void close() {
			}

			@Override
			public boolean requiresLayout() {
				return false;
			}
		};
		// The old level is saved for the finally block; INFO is forced so request events are not
		// filtered out before they reach the appender.
		Level level = logger.getLevel();
		logger.setLevel(Level.INFO);
		logger.addAppender(appender);
		try {
			Http.Response refused = Http.call(servlet, "POST", "/rest/sample", ORDER, "Content-Type", "text/xml; charset=UTF-8");
			assertEquals(503, refused.status);
			assertEquals("invalid x4 license", refused.header("X-X4Reason"));

			TestLicense.install();
			try {
				Http.Response sample = Http.call(servlet, "POST", "/rest/sample", ORDER, "Content-Type", "text/xml; charset=UTF-8");
				assertEquals(200, sample.status);
				assertEquals("<round>2</round>", DocumentHelper.parseText(sample.body()).getRootElement().asXML());
				// httpLog.toString() is the failure message, so a mismatch prints every captured
				// line.
				assertTrue(httpLog.stream().anyMatch(e -> e.startsWith("x4.log.http.processend") && e.contains("[RequestUri:/rest/sample]")
						&& e.contains("[ProcessUrl:x4db:/1/Sample/Sample.wrf]") && e.contains("[ProcessReturnstate:1]")), httpLog.toString());
				assertTrue(httpLog.stream().anyMatch(e -> e.startsWith("x4.log.http.finished") && e.contains("[HttpStatus:200]")));

				// GET is not an operation of /rest/sample
				Http.Response get = Http.call(servlet, "GET", "/rest/sample", null);
				assertEquals(405, get.status);
				assertEquals("POST", get.header("Allow"));

				Http.Response dummy = Http.call(servlet, "PUT", "/rest/dummy/a/b", null);
				// The expected body holds the request line, then one CONSTANT entry for the fixed
				// segment and one REMAINDER entry per trailing segment, in path order.
				assertTrue(dummy.body().contains("PUT /rest/dummy/a/b\n\nCONSTANT dummy dummy\nREMAINDER rest a\nREMAINDER rest b\n"), dummy.body());

				Http.Response file = Http.call(servlet, "GET", "/rest/files/Sample.wrf", null);
				assertEquals(200, file.status);
				assertTrue(file.body().contains("<Workflow"));
				assertEquals(404, Http.call(servlet, "GET", "/rest/files/Missing.wrf", null).status);

				Http.Response wadl = Http.call(servlet, "GET", "/rest/wadl/sample", null);
				assertTrue(wadl.body().contains("<resources base=\"http://localhost:8080/rest\">"), wadl.body());
				assertTrue(wadl.body().contains("<resource path=\"sample\">"));
				assertTrue(wadl.body().contains("<method name=\"POST\"/>"));

				// no node: the drain's Nothing service, logged as unbound
				assertEquals(404, Http.call(servlet, "GET", "/rest/nowhere", null).status);
				assertTrue(httpLog.stream().anyMatch(e -> e.startsWith("x4.log.http.routing.unsuccessful") && e.contains("[RequestUri:/rest/nowhere]")
						&& e.contains("[FaultCause:SERVICE_UNBOUND]")));
				// %2F is an encoded slash inside a single segment; the servlet answers 400 instead
				// of treating it as a file name.
				assertEquals(400, Http.call(servlet, "GET", "/rest/files/a%2Fb", null).status);

				MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
				// The name part must match the servlet name given to Http.init, "RestJ12Test".
				ObjectName name = new ObjectName("de.lanritro." + Keywords.INSTANCENAME + ":name=RestJ12Test");
				mbs.invoke(name, "deactivate", null, null);
				Http.Response inactive = Http.call(servlet, "POST", "/rest/sample", ORDER);
				assertEquals(503, inactive.status);
				// A missing X-X4Reason header tells this 503 apart from the licence refusal at the
				// start, which carried one.
				assertNull(inactive.header("X-X4Reason"));
				mbs.invoke(name, "activate", null, null);
				// readConfiguration returning true and Active being true confirm that activate
				// restored the servlet before the configuration is generated.
				assertEquals(true, mbs.invoke(name, "readConfiguration", null, null));
				assertEquals(true, mbs.getAttribute(name, "Active"));
				String config = (String) mbs.invoke(name, "generateCurrentConfiguration", null, null);
				assertTrue(config.startsWith("<Root timeOfCreationAsMilliseconds="), config);
				assertTrue(config.contains("<Operation name=\"POST\" realm=\"\" guestAllowed=\"false\" wadlAllowed=\"true\""));
				// invoke needs the parameter type names next to the arguments. The base URL and
				// path come back as the resources base and as a resource path with the leading
				// slash dropped, so "/soap" becomes "soap".
				String generated = (String) mbs.invoke(name, "generateWADL", new Object[] {"http://x4/rest", "/soap"},
						new String[] {String.class.getName(), String.class.getName()});
				assertTrue(generated.contains("<resources base=\"http://x4/rest\">"), generated);
				assertTrue(generated.contains("<resource path=\"soap\">"));
				assertTrue(generated.contains("<method name=\"GET\"/>"));
			} finally {
				TestLicense.remove();
			}
		} finally {
			logger.removeAppender(appender);
			logger.setLevel(level);
			// unregister runs even when an assertion failed, so the servlet's registration does
			// not outlive the test.
			servlet.unregister();
		}
	}
}
