/*
 * Contract for reading a whole input stream and splitting it into handled packages.
 */
package de.lanritro.integration.starter.nagios;

import java.io.IOException;
import java.io.InputStream;

public interface Paketierer {
	/**
	 * Read the stream to the end and handle it's contents.
	 */
	void handleStream(InputStream stream) throws IOException, Exception;

}
