/*
 * Drives web-facing server classes without a container: Http builds request, session, config and
 * response doubles, and Chain records what a filter passes on. The Basic-auth filter is checked
 * against repository 0's user table. The redirect servlet runs against a JAAS Configuration set
 * for the test. The authentication cache MBean is checked against a counting authenticator bound
 * through TestNamingFactory. The compatibility dispatcher is checked against servlet classes named
 * in init parameters. Tests that change JVM-wide state (JAAS configuration, the JNDI factory
 * property, MBean registration) restore it in finally blocks.
 */
package de.lanritro.integration.server.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.adapter.compatibility.DispatcherServlet;
import de.lanritro.integration.cache.authentication.AuthenticationCacheManagement;
import de.lanritro.integration.cache.authentication.AuthenticationCacheManagementMBean;
import de.lanritro.integration.server.Keywords;
import de.lanritro.integration.server.iXserv;
import de.lanritro.integration.server.soap.security.TblAccessXMLAuthenticationFilter;
import de.lanritro.integration.server.support.activities.RedirectServlet;
import de.lanritro.integration.starter.rest.Http;
import de.lanritro.integration.starter.rest.Http.Chain;
import de.lanritro.integration.starter.rest.Http.Response;
import de.lanritro.jaas_support.X4TokenHttpResponse;
import de.lanritro.jaas_support.cache.CacheInfo;
import de.lanritro.jaas_support.cache.CacheableAuthenticator;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

/**
 * The Basic-auth filter, the redirect servlet, the authentication cache MBean and the compatibility
 * dispatcher, each driven through its servlet/JMX entry with request and response doubles.
 */
class WebSecurityTest {

	// users of repository 0's tblAccess.xml (the shipped sample user)

	@Test
	void filterLetsTheSampleUserOfTblAccessXmlPassAndRefusesOthers() throws Exception {
		TblAccessXMLAuthenticationFilter filter = new TblAccessXMLAuthenticationFilter();

		// One session map is shared by the first two requests so the second can rely on what the
		// first stored.
		Map<String, Object> session = new HashMap<>();
		Chain chain = new Chain();
		Response answer = new Response();
		filter.doFilter(Http.request("", Http.session(session), "GET", "/ws/Service", null, "Authorization",
				Http.basic("sample:sample-password")), answer.proxy(), chain);
		// The chain holds the request handed on, which reports the authenticated user and answers
		// role checks.
		HttpServletRequest passed = (HttpServletRequest) chain.passed;
		assertEquals("sample", passed.getRemoteUser());
		// every user's role is the name of group 1
		assertTrue(passed.isUserInRole("x4user"));
		assertFalse(passed.isUserInRole("admin"));
		// A request that passes leaves the response status at 200.
		assertEquals(200, answer.status);

		// the session remembers the login: no header needed on the next request
		Chain next = new Chain();
		filter.doFilter(Http.request("", Http.session(session), "GET", "/ws/Service", null), new Response().proxy(), next);
		assertEquals("sample", ((HttpServletRequest) next.passed).getRemoteUser());

		// The three refusals are no header, the known user with a wrong password, and an unknown
		// user with the right password.
		for (String[] headers : List.of(new String[0], new String[] {"Authorization", Http.basic("sample:wrong")},
				new String[] {"Authorization", Http.basic("nobody:sample-password")})) {
			Chain refused = new Chain();
			Response challenge = new Response();
			// Each refusal gets a fresh empty session, so no earlier login is remembered.
			filter.doFilter(Http.request("", Http.session(new HashMap<>()), "GET", "/ws2/Service", null, headers), challenge.proxy(),
					refused);
			assertNull(refused.passed, Arrays.toString(headers));
			assertEquals(401, challenge.status);
			// The refusal carries a Basic challenge for realm x4.
			assertEquals("Basic realm=\"x4\"", challenge.header("WWW-authenticate"));
		}
	}

	// a JAAS realm with a login module of this test

	public abstract static class NamedPrincipal implements Principal {
		private final String name;

		NamedPrincipal(String name) {
			this.name = name;
		}

		@Override
		public String getName() {
			return name;
		}
	}

	public static class TokenPrincipal extends NamedPrincipal {
		TokenPrincipal(String name) {
			super(name);
		}
	}

	public static class DisplayNamePrincipal extends NamedPrincipal {
		DisplayNamePrincipal(String name) {
			super(name);
		}
	}

	public static class LoginPrincipal extends NamedPrincipal {
		LoginPrincipal(String name) {
			super(name);
		}
	}

	/** Accepts service/secret and gives the subject a token, display name and login principal. */
	public static class ServiceLoginModule implements LoginModule {
		private Subject subject;
		private CallbackHandler handler;
		/**
		 * Set by a successful login and used by commit to name the principals.
		 */
		private String login;

		@Override
		public void initialize(Subject subject, CallbackHandler handler, Map<String, ?> sharedState, Map<String, ?> options) {
			this.subject = subject;
			this.handler = handler;
		}

		@Override
		public boolean login() throws LoginException {
			// Asks the caller's handler for name and password in a single handle call.
			NameCallback name = new NameCallback("name");
			PasswordCallback password = new PasswordCallback("password", false);
			try {
				handler.handle(new Callback[] { name, password });
			} catch (Exception e) {
				// Any handler failure becomes a LoginException, so login throws only that type.
				throw new LoginException(e.toString());
			}
			// Both values must match exactly; any other name or password throws
			// FailedLoginException and leaves login unset.
			if (!"service".equals(name.getName()) || !"secret".equals(new String(password.getPassword()))) {
				throw new FailedLoginException("wrong credentials");
			}
			login = name.getName();
			return true;
		}

		@Override
		public boolean commit() {
			// Under REQUIRED, commit only follows a successful login, so login is set; for login
			// service the token principal is token-of-service.
			subject.getPrincipals().addAll(List.of(new TokenPrincipal("token-of-" + login), new DisplayNamePrincipal("Service Account"),
					new LoginPrincipal(login)));
			return true;
		}

		@Override
		public boolean abort() {
			// Nothing is kept between calls that would need undoing, so abort and logout just
			// report success.
			return true;
		}

		@Override
		public boolean logout() {
			return true;
		}
	}

	/**
	 * Builds a fresh RedirectServlet per call, configured with login service, the given password,
	 * realm test-realm and defaultPath /start. It sends GET /redirect plus the path info with Host
	 * localhost:8181; null sends no path info.
	 */
	private static Response redirect(String password, String pathInfo) throws Exception {
		RedirectServlet servlet = new RedirectServlet();
		servlet.init(Http.config("test", Map.of("login", "service", "password", password, "realm", "test-realm", "defaultPath", "/start")));
		return Http.call(servlet, "GET", "/redirect" + (pathInfo == null ? "" : pathInfo), null, "Host", "localhost:8181");
	}

	@Test
	void redirectServletLogsTheServiceAccountInAndRedirects() throws Exception {
		// The JVM-wide JAAS configuration is replaced here and put back in finally, so other tests
		// see the previous one.
		Configuration previous = Configuration.getConfiguration();
		Configuration.setConfiguration(new Configuration() {
			@Override
			public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
				// Only the realm test-realm maps to ServiceLoginModule as REQUIRED; any other name
				// gets null.
				return "test-realm".equals(name) ? new AppConfigurationEntry[] { new AppConfigurationEntry(ServiceLoginModule.class.getName(),
						AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Map.of()) } : null;
			}
		});
		try {
			// The target path travels Base64-encoded as path info: "/" plus the encoding of
			// /monitor/index.html.
			String target = "/" + Base64.getEncoder().encodeToString("/monitor/index.html".getBytes(StandardCharsets.UTF_8));
			Response answer = redirect("secret", target);
			assertEquals("http://localhost:8181/monitor/index.html", answer.header("Location"));
			assertEquals("token-of-service", answer.cookie(X4TokenHttpResponse.TOKEN_COOKIE));
			assertEquals("Service Account", answer.cookie("x4p.displayname"));
			assertEquals("service", answer.cookie("x4p.loginname"));

			// a failed login still redirects, without cookies; no (or no absolute) path gives defaultPath
			Response refused = redirect("wrong", null);
			assertEquals("http://localhost:8181/start", refused.header("Location"));
			assertTrue(refused.cookies.isEmpty());
			// A decoded target without a leading slash is not taken as a path and also falls back
			// to /start.
			String relative = "/" + Base64.getEncoder().encodeToString("monitor".getBytes(StandardCharsets.UTF_8));
			assertEquals("http://localhost:8181/start", redirect("secret", relative).header("Location"));
		} finally {
			Configuration.setConfiguration(previous);
		}
	}

	// registered at boot (iXserv.startX4Management) over the authenticator found by JNDI (in tests: the JNDI of
	// src/test/resources/jndi.properties); registered again here over a counting authenticator

	@Test
	void authenticationCacheMBeanIsRegisteredAtBootAndAnswersFromTheAuthenticator() throws Exception {
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		ObjectName name = new ObjectName("de.lanritro." + Keywords.INSTANCENAME + ":name=AuthenticationCacheManagement");
		// Reading INSTANCE boots the server, and the boot registers the bean.
		assertNotNull(iXserv.INSTANCE.pTable);
		assertTrue(mbs.isRegistered(name));

		// Counts flush calls, proving that the proxy's flush reaches this authenticator.
		AtomicInteger flushes = new AtomicInteger();
		CacheableAuthenticator authenticator = new CacheableAuthenticator() {
			@Override
			public Subject doLogin(CallbackHandler callbackHandler, String realm) throws LoginException {
				throw new LoginException("not used");
			}

			@Override
			public void flushCache() {
				flushes.incrementAndGet();
			}

			@Override
			public CacheInfo getCacheInfo() {
				return new CacheInfo(3, 1);
			}
		};
		// The previous factory class is kept; null means the property was unset and must be
		// cleared again rather than set.
		String factory = System.getProperty(Context.INITIAL_CONTEXT_FACTORY);
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, TestNamingFactory.class.getName());
		// The key must equal the JNDI name register looks up, because lookup compares the plain
		// string.
		TestNamingFactory.BOUND.put("java:global/x4/x4/CacheableAuthenticatorBean!de.lanritro.jaas_support.cache.CacheableAuthenticator",
				authenticator);
		try {
			// The bean from boot is unregistered first, because the MBean server refuses a second
			// registration under a name in use.
			mbs.unregisterMBean(name);
			AuthenticationCacheManagement.register();
			AuthenticationCacheManagementMBean bean = JMX.newMBeanProxy(mbs, name, AuthenticationCacheManagementMBean.class);
			bean.flush();
			assertEquals(1, flushes.get());
			assertEquals(3, bean.getHits());
			assertEquals(1, bean.getMisses());
			// 0.75 is 3 hits divided by 3 hits plus 1 miss.
			assertEquals(0.75, bean.getHitRate());
		} finally {
			TestNamingFactory.BOUND.clear();
			if (factory == null) {
				System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
			} else {
				System.setProperty(Context.INITIAL_CONTEXT_FACTORY, factory);
			}
			// back to the registration over the test JVM's JNDI
			mbs.unregisterMBean(name);
			AuthenticationCacheManagement.register();
		}
	}

	// compatibility URL -> servlet class from the init parameters

	public static class EchoServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			// 299 is an unusual status, so seeing it proves EchoServlet answered and not the
			// dispatcher.
			response.setStatus(299);
			// Exposes the path info the dispatcher handed to the servlet.
			response.setHeader("Served-Path", request.getPathInfo());
		}
	}

	@Test
	void dispatcherServletServesKnownUrlsByTheirClassAndAnswers404Otherwise() throws Exception {
		DispatcherServlet dispatcher = new DispatcherServlet();
		// Init parameters map compatibility URLs to servlet class names; /compat/gone names a
		// class that cannot be loaded.
		dispatcher.init(Http.config("test", Map.of("/compat/echo", EchoServlet.class.getName(), "/compat/gone", "de.example.NoSuchServlet")));

		Response served = new Response();
		dispatcher.service(Http.request("/x4", null, "GET", "/compat/echo", null), served.proxy());
		assertEquals(299, served.status);
		// For the request path /compat/echo, the servlet sees /echo as path info.
		assertEquals("/echo", served.header("Served-Path"));

		// /compat/other has no mapping, /compat/echo/more is not an exact match for /compat/echo,
		// and /compat/gone names a class that cannot be loaded; all three answer 404.
		for (String unknown : List.of("/other", "/echo/more", "/gone")) {
			Response answer = new Response();
			dispatcher.service(Http.request("/x4", null, "GET", "/compat" + unknown, null), answer.proxy());
			assertEquals(404, answer.status, unknown);
		}
	}
}
