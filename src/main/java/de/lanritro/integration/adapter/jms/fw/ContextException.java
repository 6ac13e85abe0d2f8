/*
 * Checked exception with a message only, thrown by the typed getters of Context.
 */
package de.lanritro.integration.adapter.jms.fw;

/**
 * A {@link Context} was asked for a JMS object it does not hold, e.g. a sender of a context made
 * for receiving.
 */
public class ContextException extends Exception {

	private static final long serialVersionUID = -2186475125946470163L;

	public ContextException(String msg) {
		super(msg);
	}
}
