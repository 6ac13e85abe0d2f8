/*
 * Collects XML validation problems instead of aborting. Each callback logs a line built by
 * describe, and error and fatalError also clear the valid flag, which isValid reports afterwards.
 * The flag never returns to true, so one instance covers one validation run.
 */
package de.lanritro.integration.util.sax;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * Error handler for validation: problems are logged under the given class and remembered instead
 * of thrown, so validation continues and reports them all. Warnings do not make the document
 * invalid.
 */
public class ValidationErrorHandler implements ErrorHandler {

	private final Logger logger;

	/**
	 * Starts true, so a run with no reports or with only warnings counts as valid.
	 */
	private boolean valid = true;

	public ValidationErrorHandler(Class<?> loggerClass) {
		this.logger = LoggerFactory.getLogger(loggerClass);
	}

	@Override
	public void warning(SAXParseException exception) {
		logger.warn(describe(exception));
	}

	@Override
	public void error(SAXParseException exception) {
		valid = false;
		logger.error(describe(exception));
	}

	@Override
	public void fatalError(SAXParseException exception) {
		valid = false;
		logger.error(describe(exception));
	}

	/**
	 * False once an error or fatal error was reported.
	 */
	public boolean isValid() {
		return valid;
	}

	private static String describe(SAXParseException e) {
		return (e.getSystemId() == null ? "" : e.getSystemId()) + " line " + e.getLineNumber() + ", column "
				+ e.getColumnNumber() + ": " + e.getMessage();
	}
}
