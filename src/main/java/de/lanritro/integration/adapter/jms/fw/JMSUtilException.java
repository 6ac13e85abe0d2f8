/*
 * Checked exception with a plain message that createContext throws before it opens a connection.
 */
package de.lanritro.integration.adapter.jms.fw;

/**
 * The JMS configuration does not fit: a JNDI object of the wrong kind, a missing parameter or an
 * action the messaging domain does not offer.
 */
public class JMSUtilException extends Exception {

	private static final long serialVersionUID = 5315302925516744727L;

	public JMSUtilException(String msg) {
		super(msg);
	}
}
