/*
 * STAND-IN for de.lanritro.jaas_support.ReasonedLoginException of the maker's sign-in library (de.lanritro.jaas_support, which no package
 * registry serves): only the members this project calls, written from its callers.
 */
package de.lanritro.jaas_support;

import javax.security.auth.login.LoginException;

/**
 * A failed login that names its reason, so the reason can be passed on to the client.
 */
public class ReasonedLoginException extends LoginException {

	private static final long serialVersionUID = 1L;

	private final String reason;

	public ReasonedLoginException(String message, String reason) {
		super(message);
		this.reason = reason;
	}

	public String getReason() {
		return reason;
	}
}
