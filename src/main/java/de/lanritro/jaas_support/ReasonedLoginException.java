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
