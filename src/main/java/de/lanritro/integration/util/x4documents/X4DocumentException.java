/*
 * Unchecked exception the X4Document classes throw for conversion and reading failures. It needs
 * no throws clause, and the two-argument form keeps the underlying cause.
 */
package de.lanritro.integration.util.x4documents;

import de.lanritro.Copyright;

/**
 * Thrown when content cannot be turned into an X4Document or an X4Document cannot be read in the
 * requested form (unsupported type, unreadable stream, unknown encoding).
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class X4DocumentException extends RuntimeException {

	private static final long serialVersionUID = -2722410583164311573L;

	public X4DocumentException(String message) {
		super(message);
	}

	public X4DocumentException(String message, Throwable cause) {
		super(message, cause);
	}
}
