package de.lanritro.integration.logging.integrated.loggingextension;

/**
 * Exception thrown if a new {@link LoggingExtension} could not be properly initialized.
 */
public class LoggingExtensionException extends RuntimeException {

	private static final long serialVersionUID = 4656742210995024460L;

	/**
	 * Unchecked, so initialization failures propagate without throws clauses. It only wraps a
	 * cause.
	 */
	public LoggingExtensionException(Throwable cause) {
		super(cause);
	}
}
