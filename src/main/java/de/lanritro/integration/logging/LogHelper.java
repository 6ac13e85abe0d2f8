/*
 * Sends uncaught failures to the error log from one place, through one logger named after this
 * class, so every such failure looks alike in the log.
 */
package de.lanritro.integration.logging;

import de.lanritro.Copyright;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared logging for failures that the caller does not handle itself.
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public final class LogHelper {
	private static final Logger LOGGER = LoggerFactory.getLogger(LogHelper.class);

	private LogHelper() {
	}

	/**
	 * Logs the throwable with its stack trace at level ERROR. The MDC entries of the calling
	 * thread (instance, user, workflow, action) go with the log line.
	 */
	public static void generalError(Throwable t) {
		// The message embeds t.toString() (class name and message), and passing t again as the
		// last argument makes slf4j print the stack trace.
		LOGGER.error("Unexpected error: " + t, t);
	}
}
