/*
 * Checked exception for licence failures, so callers must catch or declare it; the no-argument
 * form always carries the message "invalid license".
 */
package de.lanritro.integration.server.license.model;

/**
 * The licence is missing, cannot be read, or does not allow the request.
 */
public class InvalidLicenseException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidLicenseException() {
		super("invalid license");
	}

	public InvalidLicenseException(String message) {
		super(message);
	}
}
