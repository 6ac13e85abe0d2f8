/*
 * Loads the logging extension lazily and hands out the HTTP loggers and the tech logging from it.
 * All public methods synchronize on the class, and each getter first calls loadLoggingExtension,
 * so the configuration file is read on the first call of any of them. read() turns a missing file
 * or any failure into LoggingExtension.NONE, which is not null, so a failed read is not retried
 * while the JVM runs.
 */
package de.lanritro.integration.logging.integrated;

import de.lanritro.Copyright;
import de.lanritro.integration.logging.integrated.loggingextension.Logging;
import de.lanritro.integration.logging.integrated.loggingextension.LoggingExtension;
import de.lanritro.integration.starter.rest.logging.Log4JHttpLogging;
import de.lanritro.integration.starter.rest.logging.http.IntegratedHttpLogging;
import de.lanritro.x4.server.project.repository.ServerConfiguration;
import de.lanritro.x4.server.project.repository.internal.beans.RepositoryRelativeFilePath;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.xml.bind.JAXB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the logging extension (the integrator's tech and http logging classes) from the elements
 * tech and http of the root element logging of x4db:/0/logging.config, the file whose event
 * handlers iXserv reads through XmlBasedFactory. Example:
 *
 * <pre>
 * &lt;logging&gt;
 *   &lt;tech&gt;com.example.MyTechAndBusinessLogging&lt;/tech&gt;
 *   &lt;http&gt;com.example.MyHttpLogging&lt;/http&gt;
 * &lt;/logging&gt;
 * </pre>
 *
 * A missing file or element means no extension. A file that cannot be read or a class that cannot
 * be created is logged, and the server runs without the extension.
 */
@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public final class LogConfigReader {

	private static final Logger LOGGER = LoggerFactory.getLogger(LogConfigReader.class);

	static final String CONFIG_FILE = "logging.config";

	/** Null until loaded. */
	private static LoggingExtension extension;

	private LogConfigReader() {
	}

	/**
	 * Loads the extension once; later calls keep the loaded one.
	 */
	public static synchronized void loadLoggingExtension() {
		// read never returns null, so this branch runs only once.
		if (extension == null) {
			extension = read();
		}
	}

	/**
	 * The HTTP loggers: the slf4j one (Log4JHttpLogging), then the configured one if any.
	 */
	public static synchronized List<IntegratedHttpLogging> getHttpLoggers() {
		loadLoggingExtension();
		List<IntegratedHttpLogging> loggers = new ArrayList<>();
		// A new slf4j HTTP logger is created on every call and always comes first in the list.
		loggers.add(new Log4JHttpLogging());
		extension.getHttp().ifPresent(loggers::add);
		return Collections.unmodifiableList(loggers);
	}

	/**
	 * The configured tech and business logging, which does not see internal processes.
	 */
	public static synchronized Optional<LogWrapperBase<?>> getTechLogging() {
		loadLoggingExtension();
		return extension.getTech();
	}

	private static LoggingExtension read() {
		RepositoryRelativeFilePath path = new RepositoryRelativeFilePath(CONFIG_FILE);
		try {
			// Checking existence first keeps a missing file from being reported as an error.
			if (!ServerConfiguration.INSTANCE.exists(path)) {
				return LoggingExtension.NONE;
			}
			try (InputStream in = ServerConfiguration.INSTANCE.read(path)) {
				// JAXB binds the whole file to Logging; try-with-resources closes the stream
				// before the extension is returned or the exception is handled.
				return new LoggingExtension(JAXB.unmarshal(in, Logging.class));
			}
		} catch (Exception e) {
			LOGGER.error("Could not load the logging extension from x4db:/0/" + CONFIG_FILE, e);
			return LoggingExtension.NONE;
		}
	}
}
