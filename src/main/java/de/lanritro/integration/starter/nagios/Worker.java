/*
 * Runs one connection's stream through its packager on a pool thread until the stream ends or an
 * exception stops it.
 */
package de.lanritro.integration.starter.nagios;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Worker implements Runnable {
	
	final static Logger LOGGER =  LoggerFactory.getLogger(Worker.class);
	
	private final InputStream stream;
	private final Paketierer handler;

	public Worker(final InputStream in, Paketierer handler) {
		this.stream = in;
		this.handler = handler;
	}

	/**
	 * Hands the stream to the packager and logs an exception that ends the processing.
	 */
	@Override
	public void run() {
		try {
			handler.handleStream(stream);
		} catch (Exception e) {
			// The exception is only logged; the Server's task wrapper then closes the socket.
			LOGGER.error("Terminating Worker after Exception", e);
		}
	}
}
