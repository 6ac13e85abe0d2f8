/*
 * Locates and caches the server configuration and helps create the classes named in it. get, the
 * only way in, calls read once under the class lock and wraps the parsed document in
 * X4Configuration; every thread shares the cached object from then on. locateClass,
 * createInstanceWithXmlConfiguration and wrapStreamRequired turn configured class names into
 * types, instances or stream wrappers through reflection.
 */
package de.lanritro.integration.util.config;

import de.lanritro.Copyright;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.Optional;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the server configuration X4config.xml once: from the file named by the system property
 * "x4.config" when it is set, otherwise from the class path resource /X4config.xml.
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public final class X4ConfigFactory {
	private static final Logger LOGGER = LoggerFactory.getLogger(X4ConfigFactory.class);

	public static final String CONFIG_PROPERTY = "x4.config";
	private static final String CONFIG_RESOURCE = "/X4config.xml";

	private static X4Configuration configuration;

	private X4ConfigFactory() {
	}

	/**
	 * Returns the configuration, reading it on the first call. A missing or unreadable file throws
	 * X4ConfigurationException, on every call until it can be read.
	 */
	public static synchronized X4Configuration get() {
		// The field is assigned only after read returns, so a read that throws leaves it null and
		// the next call tries again.
		if (configuration == null) {
			configuration = new X4Configuration(read());
		}
		return configuration;
	}

	private static Document read() {
		String file = System.getProperty(CONFIG_PROPERTY);
		try {
			URL url;
			if (file != null) {
				// The property is taken as a file path, a relative one resolved against the
				// working directory; a file that does not exist fails only when the read below
				// opens it.
				url = new File(file).toURI().toURL();
			} else {
				url = X4ConfigFactory.class.getResource(CONFIG_RESOURCE);
				if (url == null) {
					throw new X4ConfigurationException("X4config.xml not found: set the system property " + CONFIG_PROPERTY
							+ " or put " + CONFIG_RESOURCE + " on the class path.");
				}
			}
			LOGGER.info("Reading X4config.xml from {}", url);
			return SAXReader.createDefault().read(url);
		} catch (DocumentException | java.net.MalformedURLException e) {
			throw new X4ConfigurationException("Unable to read X4config.xml: " + e.getMessage(), e);
		}
	}

	/**
	 * Loads the class and checks that it is a subtype of the given type; returns null (and logs)
	 * when it cannot be loaded or has the wrong type.
	 */
	public static <T> Class<? extends T> locateClass(String className, Class<T> type) {
		try {
			// forName initializes the class, so an error in its static initializer arrives as
			// ExceptionInInitializerError, a LinkageError, and is logged like a missing class.
			Class<?> clazz = Class.forName(className);
			if (type.isAssignableFrom(clazz)) {
				return clazz.asSubclass(type);
			}
			LOGGER.error("Class {} is not a {}", className, type.getName());
		} catch (ClassNotFoundException | LinkageError e) {
			LOGGER.error("Unable to load class " + className, e);
		}
		return null;
	}

	/**
	 * Creates an instance through the public constructor taking the configuration element, or the
	 * public no-argument constructor. With a configuration element the element constructor is
	 * preferred, without one the no-argument constructor; if only the element constructor exists
	 * it gets null.
	 */
	public static <T> T createInstanceWithXmlConfiguration(Class<T> clazz, Optional<Element> config)
			throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		Constructor<T> withConfig = constructor(clazz, Element.class);
		Constructor<T> noArgs = constructor(clazz);
		// Traced: with a config element and both constructors the element one runs; with an empty
		// Optional and both, the no-argument one runs; with an empty Optional and only the element
		// constructor, that one runs with null. getConstructor finds public constructors only.
		if (withConfig != null && (config.isPresent() || noArgs == null)) {
			return withConfig.newInstance(config.orElse(null));
		}
		if (noArgs != null) {
			return noArgs.newInstance();
		}
		throw new InstantiationException(clazz.getName() + " has neither a public constructor (Element) nor ()");
	}

	private static <T> Constructor<T> constructor(Class<T> clazz, Class<?>... parameterTypes) {
		try {
			return clazz.getConstructor(parameterTypes);
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	/**
	 * Wraps the stream with the named InputStream class through its constructor (InputStream),
	 * e.g. to decrypt a configuration file. Failing that, X4ConfigurationException is thrown: the
	 * stream is never passed on unwrapped.
	 */
	public static InputStream wrapStreamRequired(InputStream in, String className) {
		try {
			// A class that is not an InputStream fails in asSubclass with ClassCastException, a
			// missing constructor with NoSuchMethodException, and an exception from the
			// constructor arrives as InvocationTargetException; all of them end in the catch
			// below.
			return Class.forName(className).asSubclass(InputStream.class).getConstructor(InputStream.class).newInstance(in);
		} catch (ReflectiveOperationException | ClassCastException | LinkageError e) {
			throw new X4ConfigurationException("Unable to wrap the stream with " + className, e);
		}
	}
}
