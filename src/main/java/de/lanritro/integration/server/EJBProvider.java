/*
 * Hands out one CacheableAuthenticator found by JNDI lookup, created on the first call and then
 * reused. The synchronized getter lets only one thread run the lookup. The lookup is tried up to
 * five times with a one-second pause, so it takes about five seconds before a RuntimeException.
 * Nothing is cached after a failure, so the next call tries again.
 */
package de.lanritro.integration.server;

import de.lanritro.Copyright;
import de.lanritro.jaas_support.cache.CacheableAuthenticator;

import javax.naming.InitialContext;
import javax.naming.NamingException;

@Copyright("Copyright by Example Vendor. All rights reserved.")
public class EJBProvider {

	private static CacheableAuthenticator cacheableAuthenticator;

	private EJBProvider() {
	}

	public static synchronized CacheableAuthenticator getAuthenticator() {
		if (cacheableAuthenticator == null)
			cacheableAuthenticator = initAuthenticator();

		return cacheableAuthenticator;
	}

	private static CacheableAuthenticator initAuthenticator() {
		int retry = 5;
		while (retry > 0) {
			try {
				final InitialContext ic = new InitialContext();
				return (CacheableAuthenticator) ic
						.lookup("java:global/x4/x4/CacheableAuthenticatorBean!de.lanritro.jaas_support.cache.CacheableAuthenticator");
			} catch (final NamingException e) {
				try {
					Thread.sleep(1000);
				} catch (final InterruptedException e1) {
				}
				retry--;
			}
		}

		throw new RuntimeException("EJB of cacheable authenticator could not be retrieved");
	}

}
