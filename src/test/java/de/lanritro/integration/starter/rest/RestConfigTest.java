/*
 * Checks the restconfig tree through servlets built on files in a temporary repository. setUp
 * boots the server, writes an echo workflow together with rest.xml and inc.xml, and installs the
 * test license. Each test initialises its own servlet on one of these files and unregisters it in
 * finally, so no servlet outlives its test. The Dummy service answers with a listing that ends in
 * one line per matched node, and the tests compare the tail of that listing.
 */
package de.lanritro.integration.starter.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.server.ProcessTestRepository;
import de.lanritro.integration.server.license.TestLicense;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import java.net.URL;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The restconfig tree (Constant, Variable, Remainder, Include, Service), the Http service's
 * HTTP-MetaXml mode and the .wsinc project services, through the servlets with a configuration in a
 * temporary repository.
 */
class RestConfigTest {

	private static ProcessTestRepository repository;
	/**
	 * x4db: URL of the repository's project folder P, ending in a slash so that file names can be
	 * appended to it.
	 */
	private static String base;

	@BeforeAll
	static void setUp() throws Exception {
		Http.boot();
		repository = new ProcessTestRepository();
		base = "x4db:/" + repository.name + "/P/";
		// The path that write returns, prefixed with x4db:/, is the process URL that the Http
		// operations below run.
		String echo = "x4db:/" + repository.write("echo.wrf", ProcessTestRepository.workflow("", "Dummy", "", false));
		repository.write("rest.xml", "<Root>"
				+ "<Constant value=\"orders\"><Service type=\"Dummy\"/>"
				+ "  <Constant value=\"new\"/>"
				+ "  <Variable name=\"id\"><Service type=\"Dummy\"/>"
				+ "    <Constant value=\"items\"><Remainder name=\"rest\"><Service type=\"Dummy\"/></Remainder></Constant>"
				+ "  </Variable>"
				+ "</Constant>"
				+ "<Include value=\"inc\" href=\"inc.xml\" realm=\"included\"/>"
				+ "<Constant value=\"meta\"><Variable name=\"id\"><Service type=\"Http\">"
				+ "  <Operation name=\"POST\" process=\"" + echo + "\"><InputHandler type=\"HTTP-MetaXml\"/><OutputHandler type=\"HTTP-Content\"/></Operation>"
				+ "</Service></Variable></Constant>"
				+ "<Constant value=\"reply\"><Service type=\"Http\">"
				+ "  <Operation name=\"POST\" process=\"" + echo + "\"><InputHandler type=\"HTTP-Content\"/><OutputHandler type=\"HTTP-MetaXml\"/></Operation>"
				+ "</Service></Constant>"
				+ "</Root>");
		// inc.xml includes rest.xml in turn, which creates the cycle that the first test checks is
		// not followed.
		repository.write("inc.xml", "<Root><Service type=\"Dummy\"/>"
				+ "<Constant value=\"deep\"><Service type=\"Dummy\"/></Constant>"
				+ "<Include value=\"back\" href=\"rest.xml\"/>"
				+ "</Root>");
		TestLicense.install();
	}

	@AfterAll
	static void tearDown() {
		TestLicense.remove();
		repository.close();
	}

	@Test
	void nodesResolveByConstantThenVariableAndRemainderTakesTheRest() throws Exception {
		X4RestServlet servlet = Http.init(new X4RestServlet(), "RestTreeTest", base + "rest.xml");
		try {
			// Each line names the node kind, the node's name and the matched segment; a Remainder
			// adds one line per remaining segment, as in the REMAINDER rest a and rest b lines
			// below.
			assertTrue(Http.call(servlet, "GET", "/rest/orders", null).body().endsWith("\nCONSTANT orders orders\n"));
			assertTrue(Http.call(servlet, "GET", "/rest/orders/42", null).body().endsWith("\nCONSTANT orders orders\nVARIABLE id 42\n"));
			assertTrue(Http.call(servlet, "GET", "/rest/orders/42/items/a/b", null).body()
					.endsWith("\nVARIABLE id 42\nCONSTANT items items\nREMAINDER rest a\nREMAINDER rest b\n"));
			// a Constant wins over the Variable; a Constant without Service and unknown segments answer 404
			assertEquals(404, Http.call(servlet, "GET", "/rest/orders/new", null).status);
			assertEquals(404, Http.call(servlet, "GET", "/rest/orders/42/other", null).status);
			// The segments taken by the Remainder and the leading slash are dropped:
			// /orders/42/items/a/b gives orders/42/items.
			assertEquals("orders/42/items", RestConfig.parse(new URL(base + "rest.xml")).getPathWithoutRemainder("/orders/42/items/a/b"));

			// the included file hangs at "inc" with the Include's access; its include back is left out
			Http.Response included = Http.call(servlet, "GET", "/rest/inc/deep", null);
			// The included tree takes its realm from the Include element, so the challenge names
			// the realm included.
			assertEquals(401, included.status);
			assertEquals("Basic realm=\"included\"", included.header("WWW-Authenticate"));
			String tester = Http.basic("tester:secret");
			assertTrue(Http.call(servlet, "GET", "/rest/inc/deep", null, "Authorization", tester).body().endsWith("\nCONSTANT inc inc\nCONSTANT deep deep\n"));
			// The include back to rest.xml is not mounted, so a path through it finds no node.
			assertEquals(404, Http.call(servlet, "GET", "/rest/inc/back/orders", null, "Authorization", tester).status);
		} finally {
			servlet.unregister();
		}
	}

	@Test
	void aFileTemplateWithTwoAdjacentVariablesFillsBoth() throws Exception {
		// The template <a><b>.txt, written as entities inside the attribute, names xy.txt only
		// when both adjacent variables are filled from the segments x and y.
		repository.write("xy.txt", "hello");
		repository.write("files.xml", "<Root><Constant value=\"two\"><Variable name=\"a\"><Variable name=\"b\">"
				+ "<Service type=\"File\" path=\"" + base + "&lt;a&gt;&lt;b&gt;.txt\"/></Variable></Variable></Constant></Root>");
		X4RestServlet servlet = Http.init(new X4RestServlet(), "RestFileTest", base + "files.xml");
		try {
			Http.Response file = Http.call(servlet, "GET", "/rest/two/x/y", null);
			assertEquals(200, file.status);
			assertEquals("hello", file.body());
		} finally {
			servlet.unregister();
		}
	}

	@Test
	void httpMetaXmlDescribesTheRequestAndTheProcessDescribesTheResponse() throws Exception {
		X4RestServlet servlet = Http.init(new X4RestServlet(), "RestMetaTest", base + "rest.xml");
		try {
			// HTTP-MetaXml turns the request into XML, the echo process returns that XML, and
			// HTTP-Content writes it back as the body, so the test reads the request's
			// description.
			Http.Response request = Http.call(servlet, "POST", "/rest/meta/7", "hello", "Content-Type", "text/plain", "X-Test", "yes");
			assertEquals(200, request.status);
			String xml = request.body();
			assertTrue(xml.contains("<Method>POST</Method><FullPath>http://localhost:8080/rest/meta/7</FullPath>"), xml);
			assertTrue(xml.contains("<ContextPrefix>/rest</ContextPrefix><PathInfo>/meta/7</PathInfo><Parts><Constant name=\"meta\"/><Variable name=\"id\">7</Variable></Parts>"));
			// Header names appear lower-cased in the XML even though X-Test was sent.
			assertTrue(xml.contains("<Header><Name>x-test</Name><Value>yes</Value></Header>"));
			// The request body is carried as base64 with a trailing line break.
			assertTrue(xml.contains("<Body encoding=\"base64\">aGVsbG8=\n</Body>"), xml);

			// In the reverse direction, HTTP-MetaXml reads the process's Response XML: the code
			// attribute of Status becomes the status, each Header is set on the response, and the
			// base64 Content becomes the body.
			Http.Response response = Http.call(servlet, "POST", "/rest/reply", "<Response><Status code=\"201\"/>"
					+ "<Headers><Header><Name>X-Answer</Name><Value>42</Value></Header></Headers>"
					+ "<Content encoding=\"base64\">aGVsbG8=</Content></Response>", "Content-Type", "text/xml; charset=UTF-8");
			assertEquals(201, response.status);
			assertEquals("42", response.header("X-Answer"));
			assertEquals("hello", response.body());
		} finally {
			servlet.unregister();
		}
	}

	@Test
	void wsincFilesOfAProjectAreServedByProjectRestServices() throws Exception {
		// ProjectRestServices serves under /projects and is initialised on the same rest.xml.
		ProjectRestServices servlet = Http.init(new ProjectRestServices(), "RestWsincTest", base + "rest.xml");
		RepositoryPath wsinc = new RepositoryPath(repository.name, "P", false, "svc.wsinc");
		try {
			// Before svc.wsinc exists there is no svc node.
			assertEquals(404, Http.call(servlet, "GET", "/projects/svc", null).status);
			// written through the repository: WsincRepositoryListener registers it
			repository.write("svc.wsinc", "<Root value=\"svc\"><Service type=\"Dummy\"/></Root>");
			assertTrue(Http.call(servlet, "GET", "/projects/svc", null).body().endsWith("\nCONSTANT svc svc\n"));
			assertTrue(servlet.generateCurrentConfiguration().contains("<Constant value=\"svc\"><Service type=\"Dummy\""));
			// The nodes of rest.xml are still served alongside the wsinc services.
			assertEquals(200, Http.call(servlet, "GET", "/projects/orders", null).status);
		} finally {
			// WsincRegistry.INSTANCE outlives this servlet, so the wsinc is removed explicitly to
			// keep it out of later tests.
			WsincRegistry.INSTANCE.removeWsinc(wsinc);
			servlet.unregister();
		}
	}
}
