package de.lanritro.integration.starter.rest.logging;

import de.lanritro.Copyright;
import de.lanritro.integration.logging.integrated.LogConfigReader;
import de.lanritro.integration.starter.rest.logging.http.IntegratedHttpLogging;
import de.lanritro.integration.starter.rest.logging.http.RequestFinishedInfo;
import de.lanritro.integration.starter.rest.logging.http.RequestProcessEndInfo;
import de.lanritro.integration.starter.rest.logging.http.RequestReceivedInfo;
import de.lanritro.integration.starter.rest.logging.http.RequestRoutingInfo;
import de.lanritro.integration.starter.rest.logging.http.RequestUnsuccessfulInfo;

import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps the {@link IntegratedHttpLogging}.<br/>
 * <br/>
 * The implementation is initialized at first usage (and remains statically activated for the runtime).
 * Initialization is done by {@link LogConfigReader}.
 * 
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class HttpLog {

	private static final Logger LOGGER = LoggerFactory.getLogger(HttpLog.class);

	/**
	 * The static block runs after this initializer because it comes later in the file; placed
	 * above this line, the null would overwrite the loaded list.
	 */
	private static List<IntegratedHttpLogging> httpLoggers = null;

	public static void requestReceived(RequestReceivedInfo requestInfo) {
		httpLoggers.forEach(e -> execute(e::requestReceived, requestInfo));
	}

	public static void requestRoutingUnsuccessful(RequestUnsuccessfulInfo info) {
		httpLoggers.forEach(e -> execute(e::requestRoutingUnsuccessful, info));
	}

	public static void requestRoutedSuccessfully(RequestRoutingInfo info) {
		httpLoggers.forEach(e -> execute(e::requestRoutedSuccessfully, info));
	}

	public static void requestProcessEnded(RequestProcessEndInfo info) {
		httpLoggers.forEach(e -> execute(e::requestProcessEnded, info));
	}

	public static void requestFinished(RequestFinishedInfo info) {
		httpLoggers.forEach(e -> execute(e::requestFinished, info));
	}

	/**
	 * Catching per logger means one failing logger neither skips the rest nor breaks the caller;
	 * Errors still propagate.
	 */
	private static <T> void execute(Consumer<T> c, T info) {
		try {
			c.accept(info);
		} catch (Exception e) {
			LOGGER.error("Failure while logging.", e);
		}
	}

	/** Initializes the loggers (sets the {@link #httpLoggers} field). */
	static {
		// read external logging configuration
		LogConfigReader.loadLoggingExtension();
		httpLoggers = LogConfigReader.getHttpLoggers();
	}

	/** Initialize the loggers (executes the static initialization block) */
	public static void startUp() {
		// Calling any static method first runs the static block, so this loads the configuration
		// at start-up instead of on the first request.
		LOGGER.info("Integrated HTTP logging initialized");
	}
}
