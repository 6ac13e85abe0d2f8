/*
 * Checks three paths through the SOAP starters, calling servlets directly through the Http helper.
 * The first test may add a serviceUrl element to the in-memory global configuration and detaches
 * it in finally, so later tests see the configuration as it was. Every WsStarterServlet is
 * destroyed in finally, even when an assertion fails. The second test writes a malformed service
 * document with a random name into the live repository-0 working directory and deletes it
 * afterwards. The third posts to WSStarter against a temporary repository.
 */
package de.lanritro.integration.starter.wsstarter2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.server.Keywords;
import de.lanritro.integration.server.ProcessTestRepository;
import de.lanritro.integration.server.license.TestLicense;
import de.lanritro.integration.starter.WSStarter;
import de.lanritro.integration.starter.rest.Http;
import de.lanritro.integration.util.config.X4ConfigFactory;
import de.lanritro.x4.server.project.repository.FileSystemAccess;
import de.lanritro.x4.server.project.repository.internal.beans.X4dbRelativeFilePath;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The WS2 starter serves the shipped repository-0 service document wsstarter2/sample.xml (a SOAP call runs
 * Sample/Sample.wrf, its WSDL comes from createWSDL.xsl), with its per-service MBean and its refusals; a broken
 * service document is skipped; the legacy WSStarter runs &lt;service&gt;/&lt;method&gt;/serviceMethod.wrf.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class WsStarterTest {

	private static final MBeanServer MBS = ManagementFactory.getPlatformMBeanServer();
	/**
	 * The sample process is expected to answer this order with a round value of 2.
	 */
	private static final String ORDER = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\">"
			+ "<SOAP:Body><order><id>1</id></order></SOAP:Body></SOAP:Envelope>";

	@Test
	void soapCallRunsTheSampleAndTheWsdlIsGenerated() throws Exception {
		// the WSDL is only built with x4.wsstarter2.serviceUrl; the shipped X4config.xml may lack it
		Element added = null;
		// The element is added only when missing and remembered in added, so finally detaches only
		// what this test created.
		if (X4ConfigFactory.get().getValue("x4.wsstarter2.serviceUrl") == null) {
			added = X4ConfigFactory.get().get("x4").orElseThrow().addElement("wsstarter2");
			added.addElement("serviceUrl").setText("http://localhost:8080");
		}
		String serviceUrl = X4ConfigFactory.get().getValue("x4.wsstarter2.serviceUrl");
		WsStarterServlet servlet = new WsStarterServlet();
		try {
			servlet.init();
			ObjectName name = new ObjectName("de.lanritro." + Keywords.INSTANCENAME + ".WS2Starter:name=Sample,urlPart=/sample");
			assertTrue(MBS.isRegistered(name));

			Http.Response wsdl = Http.call(servlet, "GET", "/ws2/sample?wsdl", "");
			assertEquals(200, wsdl.status);
			assertEquals("application/wsdl+xml", wsdl.contentType);
			Document definitions = DocumentHelper.parseText(wsdl.body());
			assertEquals((serviceUrl.endsWith("/") ? serviceUrl : serviceUrl + "/") + Keywords.INSTANCENAME + "/httpstarter/WS2/sample",
					definitions.valueOf("//*[local-name()='address']/@location"));
			assertEquals("runSample", definitions.valueOf("//*[local-name()='operation']/@soapAction"));

			// The quoted SOAPAction is matched against the soapAction runSample that the WSDL
			// above declares.
			String[] run = {"SOAPAction", "\"runSample\""};
			// no licence: the process is refused, 500
			Http.Response refused = Http.call(servlet, "POST", "/ws2/sample", ORDER, run);
			// A licence refusal comes back as a 500 fault that names the operation and the
			// service, not as a 503.
			assertEquals(500, refused.status);
			assertTrue(refused.body().contains("The operation runSample in the service Sample produced an error."));

			TestLicense.install();
			try {
				Http.Response ok = Http.call(servlet, "POST", "/ws2/sample", ORDER, run);
				assertEquals(200, ok.status);
				assertEquals("text/xml", ok.contentType);
				Document envelope = DocumentHelper.parseText(ok.body());
				assertEquals("Envelope", envelope.getRootElement().getName());
				assertEquals("2", envelope.valueOf("/*/*[local-name()='Body']/round"));
			} finally {
				TestLicense.remove();
			}
			// One refused and one successful call leave Counter at 2, so refused runs are counted
			// too.
			assertEquals(2L, MBS.getAttribute(name, "Counter"));

			Http.Response unknown = Http.call(servlet, "POST", "/ws2/sample", ORDER, "SOAPAction", "cancel");
			// An unknown action gets 501, and the body lists the known operations, each after " -
			// ".
			assertEquals(501, unknown.status);
			assertTrue(unknown.body().contains(" - runSample"));
			assertEquals(404, Http.call(servlet, "POST", "/ws2/nothing", ORDER, run).status);
			// A GET without ?wsdl is not served and gets 404.
			assertEquals(404, Http.call(servlet, "GET", "/ws2/sample", "").status);

			MBS.setAttribute(name, new Attribute("InService", false));
			// With InService false the call gets 503, and Counter stays at 2, so calls refused in
			// this state are not counted.
			assertEquals(503, Http.call(servlet, "POST", "/ws2/sample", ORDER, run).status);
			assertEquals(2L, MBS.getAttribute(name, "Counter"));
		} finally {
			servlet.destroy();
			if (added != null) {
				added.detach();
			}
		}
	}

	@Test
	void brokenServiceDocumentIsSkipped() throws Exception {
		// The document goes into the real working directory under 0/wsstarter2 so that init reads
		// it; the UUID keeps the file name unique.
		Path broken = new FileSystemAccess<>(X4dbRelativeFilePath.class).getWorkingDirectory()
				.resolve("0/wsstarter2/broken-" + UUID.randomUUID() + ".xml");
		Files.writeString(broken, "<WebService name=\"Broken\" urlpart=\"/broken\"><Operation name=\"op\">"
				+ "<X4 user=\"1\" process=\"Sample/Sample.wrf\"/><IOModel type=\"mime\"/></Operation></WebService>");
		WsStarterServlet servlet = new WsStarterServlet();
		try {
			servlet.init();
			// A 404 and no MBean under the name Broken show the document was skipped; the 501 for
			// /ws2/sample shows the sample service still loaded.
			assertEquals(404, Http.call(servlet, "POST", "/ws2/broken", ORDER, "SOAPAction", "op").status);
			assertFalse(MBS.queryNames(new ObjectName("de.lanritro." + Keywords.INSTANCENAME + ".WS2Starter:name=Broken,*"), null)
					.iterator().hasNext());
			assertEquals(501, Http.call(servlet, "POST", "/ws2/sample", ORDER).status);
		} finally {
			servlet.destroy();
			Files.delete(broken);
		}
	}

	@Test
	void legacyStarterRunsTheServiceMethodProcess() throws Exception {
		try (ProcessTestRepository repository = new ProcessTestRepository()) {
			repository.write("getOrder/serviceMethod.wrf", ProcessTestRepository.workflow("", "Dummy", "", false));
			String request = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\">"
					+ "<SOAP:Body><getOrder><id>7</id></getOrder></SOAP:Body></SOAP:Envelope>";
			String[] xml = {"Content-Type", "text/xml"};
			WSStarter starter = new WSStarter();

			// A path with only the repository name has no service segment and gets 404; with /P
			// but no licence the body starts with "Error: ".
			assertEquals(404, Http.call(starter, "POST", "/ws/" + repository.name, request, xml).status);
			assertTrue(Http.call(starter, "POST", "/ws/" + repository.name + "/P", request, xml).body().startsWith("Error: "));

			TestLicense.install();
			try {
				Http.Response response = Http.call(starter, "POST", "/ws/" + repository.name + "/P", request, xml);
				assertNotNull(response.header("X-X4-Pid"));
				assertNotNull(response.header("X-X4-Status"));
				// The response body is expected to carry the request's getOrder element with id 7.
				assertEquals("7", DocumentHelper.parseText(response.body()).valueOf("//getOrder/id"));
			} finally {
				TestLicense.remove();
			}
		}
	}
}
