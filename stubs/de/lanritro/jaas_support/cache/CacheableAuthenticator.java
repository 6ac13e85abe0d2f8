/*
 * STAND-IN for de.lanritro.jaas_support.cache.CacheableAuthenticator of the maker's sign-in library (de.lanritro.jaas_support, which no package
 * registry serves): only the members this project calls, written from its callers.
 */
package de.lanritro.jaas_support.cache;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

/**
 * The sign-in service (an EJB of the host application server, looked up over JNDI as
 * java:global/x4/x4/CacheableAuthenticatorBean!de.lanritro.jaas_support.cache.CacheableAuthenticator).
 * It logs in against a JAAS realm and caches the resulting subjects.
 */
public interface CacheableAuthenticator {

	/**
	 * Logs in with the credentials of the handler against the realm.
	 *
	 * @throws LoginException when the login fails; a ReasonedLoginException carries the reason
	 */
	Subject doLogin(CallbackHandler callbackHandler, String realm) throws LoginException;

	/** Removes all cached logins. */
	void flushCache();

	CacheInfo getCacheInfo();
}
