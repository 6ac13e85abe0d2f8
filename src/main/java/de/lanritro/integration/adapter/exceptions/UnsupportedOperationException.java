/*
 * Checked exception, unlike the unchecked java.lang class of the same name, whose message is the
 * given operation text.
 */
package de.lanritro.integration.adapter.exceptions;

public class UnsupportedOperationException extends Exception {
	private static final long serialVersionUID = 4598003086301460763L;

	public UnsupportedOperationException(String operation) {
		super(operation);
	}
}
