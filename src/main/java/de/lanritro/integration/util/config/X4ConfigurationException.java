/*
 * Unchecked exception for configuration failures, so callers such as X4ConfigFactory.get can throw
 * it without declaring it; the three constructors mirror those of RuntimeException.
 */
package de.lanritro.integration.util.config;

import de.lanritro.Copyright;

/**
 * A configuration (X4config.xml or a configuration file of a service) that cannot be read, is
 * invalid, or names a class that cannot be used.
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class X4ConfigurationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public X4ConfigurationException(String message) {
		super(message);
	}

	public X4ConfigurationException(Throwable cause) {
		super(cause);
	}

	public X4ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
