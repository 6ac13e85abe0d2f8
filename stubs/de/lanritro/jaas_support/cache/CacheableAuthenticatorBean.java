/*
 * STAND-IN for the sign-in EJB of the maker (CacheableAuthenticatorBean, deployed in the host
 * application server and looked up over JNDI as
 * java:global/x4/x4/CacheableAuthenticatorBean!de.lanritro.jaas_support.cache.CacheableAuthenticator).
 * The sign-in service itself is not part of this project. This stand-in authenticates nobody:
 * every login is refused, and it caches nothing. Bind an instance under the JNDI name above to let
 * the project's code run without the real service.
 */
package de.lanritro.jaas_support.cache;

import de.lanritro.jaas_support.ReasonedLoginException;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

public class CacheableAuthenticatorBean implements CacheableAuthenticator {

	@Override
	public Subject doLogin(CallbackHandler callbackHandler, String realm) throws LoginException {
		throw new ReasonedLoginException("No sign-in service available for realm " + realm, "NO_SIGN_IN_SERVICE");
	}

	@Override
	public void flushCache() {
		// nothing is cached
	}

	@Override
	public CacheInfo getCacheInfo() {
		return new CacheInfo(0, 0);
	}
}
