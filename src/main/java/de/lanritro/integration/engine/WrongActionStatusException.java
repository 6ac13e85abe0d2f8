/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package de.lanritro.integration.engine;

public class WrongActionStatusException extends RuntimeException {
	private static final long serialVersionUID = -5845645617722885011L;

	public WrongActionStatusException(String message) {
		super(message);
	}


}
