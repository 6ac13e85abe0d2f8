/*
 * Checks how X4RestServlet admits requests, using one configuration with four entries: open has no
 * realm, closed has realm test, guest allows guests in that realm, and pep adds a PDP check for
 * application orders and action order:read. setUp boots the server, writes that configuration into
 * a temporary repository, initialises one shared servlet on it and installs the test license, and
 * tearDown undoes these steps in reverse. Each test sends requests through Http.call and reads the
 * status and the WWW-Authenticate header of the recorded response.
 */
package de.lanritro.integration.starter.rest;

import static de.lanritro.integration.starter.rest.Http.basic;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.lanritro.integration.server.ProcessTestRepository;
import de.lanritro.integration.server.license.TestLicense;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The access check of the REST starter: no realm (guest), a realm with and without guests, the
 * challenge and its suppression, and the PDP after a login. The sign-in service is the test JVM's
 * JNDI stand-in (TestNaming): it accepts tester / secret and refuses everyone else.
 */
class AccessCheckTest {

	/**
	 * Authorization value for tester with password secret, which the tests expect to log in; it is
	 * built once and shared by all tests.
	 */
	private static final String TESTER = basic("tester:secret");

	private static ProcessTestRepository repository;
	private static X4RestServlet servlet;

	@BeforeAll
	static void setUp() throws Exception {
		Http.boot();
		repository = new ProcessTestRepository();
		repository.write("rest.xml", "<Root>"
				+ "<Constant value=\"open\"><Service type=\"Dummy\"/></Constant>"
				+ "<Constant value=\"closed\" realm=\"test\"><Service type=\"Dummy\"/></Constant>"
				+ "<Constant value=\"guest\" realm=\"test\" guestAllowed=\"true\"><Service type=\"Dummy\"/></Constant>"
				+ "<Constant value=\"pep\" realm=\"test\" pepApp=\"orders\" pepAction=\"order:read\"><Service type=\"Dummy\"/></Constant>"
				+ "</Root>");
		// The restconfig parameter is an x4db: URL, which is why Http.boot runs before the servlet
		// is initialised.
		servlet = Http.init(new X4RestServlet(), "RestAccessTest", "x4db:/" + repository.name + "/P/rest.xml");
		TestLicense.install();
	}

	@AfterAll
	static void tearDown() {
		// Tear-down runs in reverse order of set-up, so the servlet is unregistered before its
		// repository closes.
		TestLicense.remove();
		servlet.unregister();
		repository.close();
	}

	@Test
	void withoutRealmEveryoneIsAGuest() throws Exception {
		assertEquals(200, Http.call(servlet, "GET", "/rest/open", null).status);
		// Without a realm the Authorization header is not checked, so even unknown credentials get
		// 200.
		assertEquals(200, Http.call(servlet, "GET", "/rest/open", null, "Authorization", basic("nobody:x")).status);
	}

	@Test
	void aRealmAsksForALoginUnlessGuestsAreAllowed() throws Exception {
		Http.Response challenge = Http.call(servlet, "GET", "/rest/closed", null);
		assertEquals(401, challenge.status);
		assertEquals("Basic realm=\"test\"", challenge.header("WWW-Authenticate"));
		// A wrong password is still refused with 401, but the X-Suppress value
		// basic-www-authenticate drops the challenge header from that refusal.
		Http.Response suppressed = Http.call(servlet, "GET", "/rest/closed", null, "Authorization", basic("tester:wrong"),
				"X-Suppress", "basic-www-authenticate");
		assertEquals(401, suppressed.status);
		assertNull(suppressed.header("WWW-Authenticate"));
		assertEquals(200, Http.call(servlet, "GET", "/rest/closed", null, "Authorization", TESTER).status);

		assertEquals(200, Http.call(servlet, "GET", "/rest/guest", null).status);
		// With guestAllowed the path answers 200 both without credentials and with a refused
		// password.
		assertEquals(200, Http.call(servlet, "GET", "/rest/guest", null, "Authorization", basic("tester:wrong")).status);
	}

	@Test
	void thePdpDecidesAfterTheLogin() throws Exception {
		// Without a login the pep path challenges first, so the PDP decision only comes into play
		// once the user has signed in.
		assertEquals(401, Http.call(servlet, "GET", "/rest/pep", null).status);
		// tester holds no permission order:read of the application orders
		assertEquals(403, Http.call(servlet, "GET", "/rest/pep", null, "Authorization", TESTER).status);
	}
}
