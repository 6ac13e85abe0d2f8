/*
 * Answers JNDI lookups for exactly two fixed names and throws NameNotFoundException for any other
 * name, so code that resolves an unexpected name fails at once. Both answers are static singletons
 * created when the class loads, so every context from getInitialContext returns the same
 * authenticator and the same UserTransaction. The static block sits above TRANSACTIONS because
 * static initialisers run in textual order, which sets the two Atomikos properties before
 * UserTransactionImp is constructed.
 */
package de.lanritro.integration.starter.rest;

import com.atomikos.icatch.jta.UserTransactionImp;
import de.lanritro.jaas_support.cache.CacheableAuthenticator;
import de.lanritro.jaas_support.cache.CacheableAuthenticatorBean;

import java.security.Principal;
import java.util.Arrays;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginException;
import javax.transaction.UserTransaction;

/**
 * Test fixture: the test JVM's JNDI (named in src/test/resources/jndi.properties), standing in for
 * the host application server. It knows one name, the sign-in EJB that EJBProvider and
 * AuthenticationCacheManagement look up, bound to the stand-in CacheableAuthenticatorBean with one
 * test account (tester / secret) added; every other login is refused by the stand-in. It also answers
 * java:comp/UserTransaction (the first name UserTransactionFactory and iXengineNoEJB try) with the UserTransaction of
 * the JTA manager Atomikos, set up as jetty-env.xml sets it up, but without recovery log files.
 */
public class TestNaming implements InitialContextFactory {

	static final String AUTHENTICATOR = "java:global/x4/x4/CacheableAuthenticatorBean!de.lanritro.jaas_support.cache.CacheableAuthenticator";

	/**
	 * Accepts one fixed account before the inherited logic is asked. Both callbacks go to the
	 * handler in one call, and any handler failure, an unsupported callback included, becomes a
	 * LoginException with only its message. For tester/secret the result is a new Subject holding
	 * one principal named "tester". Any other pair goes to super.doLogin with the same handler and
	 * realm.
	 */
	static final CacheableAuthenticator SIGN_IN = new CacheableAuthenticatorBean() {
		@Override
		public Subject doLogin(CallbackHandler handler, String realm) throws LoginException {
			NameCallback name = new NameCallback("name");
			PasswordCallback password = new PasswordCallback("password", false);
			try {
				handler.handle(new Callback[] {name, password});
			} catch (Exception e) {
				throw new LoginException(e.getMessage());
			}
			// getPassword can return null when no password was set; Arrays.equals then yields
			// false instead of throwing, so such a login falls through to the inherited check.
			if ("tester".equals(name.getName()) && Arrays.equals("secret".toCharArray(), password.getPassword())) {
				// Principal has one abstract method, getName, so this lambda is that method.
				Principal user = () -> "tester";
				Subject subject = new Subject();
				subject.getPrincipals().add(user);
				return subject;
			}
			return super.doLogin(handler, realm);
		}
	};

	static final String USER_TRANSACTION = "java:comp/UserTransaction";

	static {
		System.setProperty("com.atomikos.icatch.enable_logging", "false");
		System.setProperty("com.atomikos.icatch.allow_subtransactions", "false");
	}

	static final UserTransaction TRANSACTIONS = new UserTransactionImp();

	@Override
	public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
		// Passing true picks the lazy constructor, so no default context is initialised from the
		// environment. Only lookup(String) is overridden, so any other lookup form goes through
		// the inherited code.
		return new InitialContext(true) {
			@Override
			public Object lookup(String name) throws NamingException {
				if (AUTHENTICATOR.equals(name)) {
					return SIGN_IN;
				}
				if (USER_TRANSACTION.equals(name)) {
					return TRANSACTIONS;
				}
				throw new NameNotFoundException(name);
			}
		};
	}
}
