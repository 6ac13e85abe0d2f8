/*
 * An unchecked exception that carries only a message, so code can throw it without declaring it.
 */
package de.lanritro.integration.repository;

/**
 * A document asked for in the repository does not exist.
 */
public class DocumentNotFoundException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DocumentNotFoundException(String message) {
		super(message);
	}
}
