/*
 * Turns a Logging configuration into ready-made logging hooks: the constructor trims each
 * configured class name, loads and instantiates the class reflectively and casts it to the
 * required interfaces. The tech class is wrapped in a LogWrapperNoInternalProcess subclass, while
 * the http class is kept as is. Both end up in Optional fields that do not change after
 * construction. Any reflective or cast failure becomes a LoggingExtensionException, so a
 * half-built extension never reaches the caller.
 */
package de.lanritro.integration.logging.integrated.loggingextension;

import de.lanritro.Copyright;
import de.lanritro.integration.logging.integrated.LogWrapperBase;
import de.lanritro.integration.logging.integrated.LogWrapperNoInternalProcess;
import de.lanritro.integration.logging.integrated.bam.IntegratedBusinessLogging;
import de.lanritro.integration.logging.integrated.tech.IntegratedTechLogging;
import de.lanritro.integration.starter.rest.logging.http.IntegratedHttpLogging;

import java.util.Optional;

/**
 * The integrator's logging classes named by a {@link Logging} configuration, created with their
 * no-argument constructors: tech (implementing both IntegratedTechLogging and
 * IntegratedBusinessLogging; it does not see internal processes, see BamUtil) and http
 * (implementing IntegratedHttpLogging). An empty or missing name means none.
 */
@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public class LoggingExtension {

	/** No extension configured. */
	public static final LoggingExtension NONE = new LoggingExtension();

	private final Optional<LogWrapperBase<?>> tech;
	private final Optional<IntegratedHttpLogging> http;

	private LoggingExtension() {
		tech = Optional.empty();
		http = Optional.empty();
	}

	/**
	 * @throws LoggingExtensionException if a named class cannot be created or does not implement
	 *             its interfaces
	 */
	public LoggingExtension(Logging config) {
		try {
			String techClass = trimmed(config.getTech());
			if (techClass == null) {
				tech = Optional.empty();
			} else {
				// The intersection cast throws ClassCastException unless the object implements
				// both interfaces; a class implementing only IntegratedTechLogging, for example,
				// is rejected here.
				tech = Optional.of(wrap((IntegratedTechLogging & IntegratedBusinessLogging) instantiate(techClass)));
			}

			String httpClass = trimmed(config.getHttp());
			if (httpClass == null) {
				http = Optional.empty();
			} else {
				http = Optional.of((IntegratedHttpLogging) instantiate(httpClass));
			}
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new LoggingExtensionException(e);
		}
	}

	public Optional<LogWrapperBase<?>> getTech() {
		return tech;
	}

	public Optional<IntegratedHttpLogging> getHttp() {
		return http;
	}

	/**
	 * LogWrapperNoInternalProcess is instantiated through an empty anonymous subclass, and the
	 * type bound makes the compiler demand both interfaces of the delegate.
	 */
	private static <T extends IntegratedTechLogging & IntegratedBusinessLogging> LogWrapperBase<T> wrap(T delegate) {
		return new LogWrapperNoInternalProcess<T>(delegate) {
		};
	}

	private static Object instantiate(String className) throws ReflectiveOperationException {
		// Uses this class's loader and initializes the class; a missing or inaccessible
		// no-argument constructor surfaces as a ReflectiveOperationException.
		return Class.forName(className, true, LoggingExtension.class.getClassLoader()).getDeclaredConstructor().newInstance();
	}

	private static String trimmed(String value) {
		// Maps null and blank to null so callers test only one case; for example, "  a.B " becomes
		// "a.B".
		return value == null || value.trim().isEmpty() ? null : value.trim();
	}
}
