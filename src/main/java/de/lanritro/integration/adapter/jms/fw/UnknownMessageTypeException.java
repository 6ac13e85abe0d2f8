/*
 * Checked exception whose message names the message type that was asked for.
 */
package de.lanritro.integration.adapter.jms.fw;

/**
 * A message type other than text, bytes, stream or map was asked for.
 */
public class UnknownMessageTypeException extends Exception {

	private static final long serialVersionUID = -6962218447402264370L;

	/**
	 * A null type shows as null.
	 */
	public UnknownMessageTypeException(String type) {
		super("Unknown JMS message type: " + type);
	}
}
