/*
 * Logs every XSLT problem with its message and source location, and aborts the transformation on
 * the first error.
 */
package de.lanritro.integration.adapter.map;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Error listener of the XSLT transformations: warnings are logged, errors and fatal errors are logged and rethrown, so
 * the transformation stops at the first error.
 */
public class XmapErrorListener implements ErrorListener {
	private static final Logger LOGGER = LoggerFactory.getLogger(XmapErrorListener.class);

	@Override
	public void warning(TransformerException exception) throws TransformerException {
		// Not rethrown, so the transformation goes on after a warning.
		LOGGER.warn(exception.getMessageAndLocation());
	}

	@Override
	public void error(TransformerException exception) throws TransformerException {
		LOGGER.error(exception.getMessageAndLocation());
		// Rethrowing from the listener is what makes the transformer stop instead of recovering.
		throw exception;
	}

	@Override
	public void fatalError(TransformerException exception) throws TransformerException {
		LOGGER.error(exception.getMessageAndLocation());
		throw exception;
	}
}
