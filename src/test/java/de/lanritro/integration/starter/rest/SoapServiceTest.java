/*
 * Checks the Soap service of X4RestServlet against five endpoints that share a t:echo operation
 * running an echo workflow. doc accepts SOAP 1.1 and 1.2 and uses a DOCUMENT WSDL; rpc accepts
 * only SOAP 1.1, uses an RPC WSDL and passes whole envelopes; none has no Wsdl element; external
 * and process use the EXTERNAL and PROCESS modes. setUp builds the repository and one servlet
 * shared by all tests, and tearDown removes them. The POST tests parse the Body of the returned
 * envelope with dom4j, and the GET test reads the WSDL, redirect or status that each mode
 * produces.
 */
package de.lanritro.integration.starter.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.server.ProcessTestRepository;
import de.lanritro.integration.server.license.TestLicense;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Soap service: SOAP 1.1 and 1.2 envelopes routed to the operation named by the body's first
 * element, faults, MTOM/XOP packages, and the WSDL modes, through X4RestServlet with a configuration
 * in a temporary repository whose operations run an echo process.
 */
class SoapServiceTest {

	/**
	 * Envelope namespaces of SOAP 1.1 and 1.2; the namespace of the envelope that is sent decides
	 * which version the service sees.
	 */
	private static final String SOAP11 = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";

	private static ProcessTestRepository repository;
	private static X4RestServlet servlet;

	@BeforeAll
	static void setUp() throws Exception {
		Http.boot();
		repository = new ProcessTestRepository();
		String echo = "x4db:/" + repository.write("echo.wrf", ProcessTestRepository.workflow("", "Dummy", "", false));
		// The Namespace element binds prefix t to urn:test, so the operation t:echo matches a body
		// whose first element is echo in urn:test.
		String operation = "<Namespace prefix=\"t\" namespace=\"urn:test\"/><Operation name=\"t:echo\" process=\"" + echo + "\">"
				+ "<Input><Part element=\"t:echo\"/></Input><Output><Part element=\"t:echo\"/></Output>";
		// SOAP-Content hands only the body content to the process and wraps the result; rpc uses
		// SOAP-Envelope instead, so the whole envelope passes through.
		String content = "<InputHandler type=\"SOAP-Content\"/><OutputHandler type=\"SOAP-Content\"/></Operation>";
		repository.write("rest.xml", "<Root>"
				+ "<Constant value=\"doc\"><Service type=\"Soap\"><SoapVersion><SOAP11/><SOAP12/></SoapVersion><Wsdl mode=\"DOCUMENT\"/>"
				+ operation + content + "</Service></Constant>"
				+ "<Constant value=\"rpc\"><Service type=\"Soap\"><SoapVersion><SOAP11/></SoapVersion><Wsdl mode=\"RPC\"/>"
				+ operation + "<InputHandler type=\"SOAP-Envelope\"/><OutputHandler type=\"SOAP-Envelope\"/></Operation></Service></Constant>"
				+ "<Constant value=\"none\"><Service type=\"Soap\"><SoapVersion><SOAP11/></SoapVersion>" + operation + content + "</Service></Constant>"
				+ "<Constant value=\"external\"><Service type=\"Soap\"><SoapVersion><SOAP11/></SoapVersion>"
				+ "<Wsdl mode=\"EXTERNAL\" url=\"http://wsdl.example/echo.wsdl\"/>" + operation + content + "</Service></Constant>"
				+ "<Constant value=\"process\"><Service type=\"Soap\"><SoapVersion><SOAP11/></SoapVersion>"
				+ "<Wsdl mode=\"PROCESS\" url=\"" + echo + "\"/>" + operation + content + "</Service></Constant>"
				+ "</Root>");
		servlet = Http.init(new X4RestServlet(), "RestSoapTest", "x4db:/" + repository.name + "/P/rest.xml");
		TestLicense.install();
	}

	@AfterAll
	static void tearDown() {
		TestLicense.remove();
		servlet.unregister();
		repository.close();
	}

	/**
	 * Wraps the body in an envelope with prefix s in the given version's namespace.
	 */
	private static String envelope(String namespace, String body) {
		return "<s:Envelope xmlns:s=\"" + namespace + "\"><s:Body>" + body + "</s:Body></s:Envelope>";
	}

	private static Element body(Http.Response response) throws Exception {
		// dom4j's element(String) matches by local name, so this finds s:Body for either SOAP
		// version; a response that is not XML makes parseText throw.
		return DocumentHelper.parseText(response.body()).getRootElement().element("Body");
	}

	@Test
	void envelopesOfTheAcceptedVersionsRunTheOperationAndOthersGetFaults() throws Exception {
		String echo = "<t:echo xmlns:t=\"urn:test\"><v>1</v></t:echo>";
		Http.Response soap11 = Http.call(servlet, "POST", "/rest/doc", envelope(SOAP11, echo), "Content-Type", "text/xml; charset=UTF-8");
		assertEquals(200, soap11.status);
		// A SOAP 1.1 answer carries text/xml, without the charset that was sent.
		assertEquals("text/xml", soap11.contentType);
		assertEquals(SOAP11, body(soap11).getNamespaceURI());
		assertEquals("1", body(soap11).element("echo").elementText("v"));

		Http.Response soap12 = Http.call(servlet, "POST", "/rest/doc", envelope(SOAP12, echo), "Content-Type", "application/soap+xml; charset=UTF-8");
		// A SOAP 1.2 answer carries application/soap+xml instead.
		assertEquals("application/soap+xml", soap12.contentType);
		assertEquals(SOAP12, body(soap12).getNamespaceURI());
		assertEquals("urn:test", body(soap12).element("echo").getNamespaceURI());

		// SOAP-Envelope in and out: the whole envelope passes the process
		Http.Response rpc = Http.call(servlet, "POST", "/rest/rpc", envelope(SOAP11, echo), "Content-Type", "text/xml");
		assertEquals(200, rpc.status);
		assertEquals("1", body(rpc).element("echo").elementText("v"));

		Http.Response mismatch = Http.call(servlet, "POST", "/rest/rpc", envelope(SOAP12, echo), "Content-Type", "application/soap+xml");
		// rpc accepts only SOAP 1.1, so a 1.2 envelope gets a VersionMismatch fault whose qname
		// names the expected SOAP11 envelope.
		assertEquals(500, mismatch.status);
		assertTrue(mismatch.body().contains("VersionMismatch") && mismatch.body().contains("qname=\"SOAP11:Envelope\""), mismatch.body());

		// A first body element that no operation names is answered with a Client fault.
		Http.Response unknown = Http.call(servlet, "POST", "/rest/doc", envelope(SOAP11, "<t:other xmlns:t=\"urn:test\"/>"), "Content-Type", "text/xml");
		assertEquals(500, unknown.status);
		assertEquals("SOAP11:Client", body(unknown).element("Fault").elementText("faultcode"));

		// A body that cannot be parsed still gets a SOAP fault with status 500.
		Http.Response notXml = Http.call(servlet, "POST", "/rest/doc", "no xml", "Content-Type", "text/xml");
		assertEquals(500, notXml.status);
		assertTrue(body(notXml).element("Fault").elementText("faultstring").startsWith("Input is not a valid XML."));
	}

	@Test
	void mtomXopPackagesAreResolvedBeforeTheProcessRuns() throws Exception {
		// A multipart/related package whose start parameter names the Content-ID of the root part
		// holding the envelope.
		String type = "multipart/related; type=\"application/xop+xml\"; start=\"<root@test>\"; start-info=\"text/xml\"; boundary=\"MIME\"";
		String root = "--MIME\r\nContent-Type: application/xop+xml; charset=UTF-8; type=\"text/xml\"\r\nContent-ID: <root@test>\r\n\r\n";
		String part = "\r\n--MIME\r\nContent-Type: application/octet-stream\r\nContent-ID: <bin@test>\r\nContent-Transfer-Encoding: binary\r\n\r\nhello\r\n--MIME--\r\n";
		String include = "<t:echo xmlns:t=\"urn:test\"><data><xop:Include xmlns:xop=\"http://www.w3.org/2004/08/xop/include\" href=\"cid:%s\"/></data></t:echo>";

		// The xop:Include pointing to cid:bin@test is replaced by the content of the part with
		// Content-ID <bin@test>, so the echoed data holds the base64 of that part's bytes.
		Http.Response resolved = Http.call(servlet, "POST", "/rest/doc", root + envelope(SOAP11, String.format(include, "bin@test")) + part, "Content-Type", type);
		assertEquals(200, resolved.status, resolved.body());
		assertEquals("aGVsbG8=", body(resolved).element("echo").elementText("data"));

		// An href with no matching part fails the request, and the fault lists each unresolved
		// href.
		Http.Response unresolved = Http.call(servlet, "POST", "/rest/doc", root + envelope(SOAP11, String.format(include, "missing@test")) + part, "Content-Type", type);
		assertEquals(500, unresolved.status);
		assertTrue(body(unresolved).element("Fault").elementText("faultstring").contains("unresolvable xop:Include elements:\ncid:missing@test"), unresolved.body());
	}

	@Test
	void getAnswersAccordingToTheWsdlMode() throws Exception {
		Http.Response document = Http.call(servlet, "GET", "/rest/doc", null);
		assertEquals(200, document.status);
		assertEquals("application/wsdl+xml", document.contentType);
		Element wsdl = DocumentHelper.parseText(document.body()).getRootElement();
		assertEquals("urn:test", wsdl.attributeValue("targetNamespace"));
		assertEquals("document", wsdl.element("binding").element("binding").attributeValue("style"));
		// doc accepts two SOAP versions, so its service gets two ports.
		assertEquals(2, wsdl.element("service").elements("port").size());
		// The port address is built from the request URL, localhost on port 8080 followed by the
		// path.
		assertEquals("http://localhost:8080/rest/doc", wsdl.element("service").element("port").element("address").attributeValue("location"));

		Element rpc = DocumentHelper.parseText(Http.call(servlet, "GET", "/rest/rpc", null).body()).getRootElement();
		assertEquals("rpc", rpc.element("binding").element("binding").attributeValue("style"));
		// rpc accepts one SOAP version and so gets a single binding.
		assertEquals(1, rpc.elements("binding").size());

		Http.Response none = Http.call(servlet, "GET", "/rest/none", null);
		// Without a Wsdl element, GET is refused with 405, and Allow names POST as the only
		// method.
		assertEquals(405, none.status);
		assertEquals("POST", none.header("Allow"));

		Http.Response external = Http.call(servlet, "GET", "/rest/external", null);
		// EXTERNAL answers GET with a redirect to the configured url.
		assertEquals(302, external.status);
		assertEquals("http://wsdl.example/echo.wsdl", external.header("Location"));

		// PROCESS: the process named by the url answers (the echo process gets the empty GET body)
		assertEquals(204, Http.call(servlet, "GET", "/rest/process", null).status);
		// Methods other than GET and POST are refused with 405 whatever the WSDL mode.
		assertEquals(405, Http.call(servlet, "DELETE", "/rest/doc", null).status);
	}
}
