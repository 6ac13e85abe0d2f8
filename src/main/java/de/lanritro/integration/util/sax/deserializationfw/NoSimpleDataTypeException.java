package de.lanritro.integration.util.sax.deserializationfw;

import de.lanritro.Copyright;

/**
 * Thrown by TypeUtils when a class or SOAP type name has no entry in its lookup tables.
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class NoSimpleDataTypeException extends Exception {

	private static final long serialVersionUID = 5031358953884371852L;

	/**
	 * Create an exception instance
	 * @param msg the msg to be posted by this exception
	 */
	public NoSimpleDataTypeException (final String msg) {
		super(msg);
	}
}
