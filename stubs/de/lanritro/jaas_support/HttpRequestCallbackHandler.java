/*
 * STAND-IN for de.lanritro.jaas_support.HttpRequestCallbackHandler of the maker's sign-in library (de.lanritro.jaas_support, which no package
 * registry serves): only the members this project calls, written from its callers.
 */
package de.lanritro.jaas_support;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Answers login callbacks with the credentials taken from an HTTP request by
 * {@link HttpRequestCallbackBuilder}. Name and password are null when the request carried none.
 */
public class HttpRequestCallbackHandler implements CallbackHandler {

	private final String name;
	private final char[] password;

	protected HttpRequestCallbackHandler(String name, char[] password) {
		this.name = name;
		this.password = password;
	}

	@Override
	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		for (Callback callback : callbacks) {
			if (callback instanceof NameCallback) {
				((NameCallback) callback).setName(name);
			} else if (callback instanceof PasswordCallback) {
				((PasswordCallback) callback).setPassword(password);
			} else {
				throw new UnsupportedCallbackException(callback);
			}
		}
	}
}
