/*
 * Checked exception for adapter failures that carries only a text message, either given directly
 * or copied from another exception.
 */
package de.lanritro.integration.adapter.wsadapter;

import de.lanritro.Copyright;

/**
 * A wrapper exception.
 * 
 * 
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class WSAdapterException extends Exception {

	/**
	 * Creates the exception with the message of the given exception.
	 *
	 */
	public WSAdapterException(Exception ex) {
		// Only the message is copied; the given exception is not kept as the cause.
		super(ex.getMessage());
	}
	
	/**
	 * Creates the exception with the given message.
	 *
	 */
	public WSAdapterException(String msg) {
		super(msg);
	}
	
	private static final long serialVersionUID = 6468530959121914572L;
}
