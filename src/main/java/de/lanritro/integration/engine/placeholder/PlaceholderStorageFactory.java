/*
 * Builds, when the class is loaded, the single PlaceholderStorageService that get hands out. The
 * backing storage class and its XML config are read from the x4 configuration. When the storage
 * element or a non-blank class name is missing, or creation fails with one of the caught errors,
 * an in-memory storage is used, which leaves the service without persistent backing.
 */
package de.lanritro.integration.engine.placeholder;

import de.lanritro.integration.util.config.X4ConfigFactory;

import java.lang.reflect.InvocationTargetException;
import java.util.Optional;

import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlaceholderStorageFactory {
	private static final Logger LOGGER = LoggerFactory.getLogger(PlaceholderStorageFactory.class);

	private static final PlaceholderStorageService storage;

	static {
		final Optional<Element> storageElement = X4ConfigFactory.get().get("/x4/placeholder/storage");
		final Optional<Element> storageClassElement = X4ConfigFactory.get().get("/x4/placeholder/storage/class");

		PlaceholderStorage configStorage;

		if (!storageElement.isPresent() || !storageClassElement.isPresent()
				|| storageClassElement.get().getTextTrim() == null || storageClassElement.get().getTextTrim().isEmpty())
			configStorage = new InMemoryPlaceholderStorage();
		else {
			// The config element is optional and is passed on even when absent.
			final Optional<Element> storageConfigElement = X4ConfigFactory.get().get("/x4/placeholder/storage/config");

			try {
				@SuppressWarnings("unchecked")
				final Class<? extends PlaceholderStorage> clazz = X4ConfigFactory
						.locateClass(storageClassElement.get().getTextTrim(), PlaceholderStorage.class);
				configStorage = X4ConfigFactory.createInstanceWithXmlConfiguration(clazz,
						storageConfigElement);
			} catch (SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException
					| InvocationTargetException | AssertionError e) {
				// The error is logged and startup goes on with the in-memory fallback rather than
				// failing.
				LOGGER.error("Could not create placeholder storage " + storageClassElement.get().getTextTrim(), e);
				configStorage = new InMemoryPlaceholderStorage();
				LOGGER.warn(InMemoryPlaceholderStorage.class.getName() + " will be used instead.");
			}
		}

		// The service constructor loads every placeholder from the configured storage and throws
		// if that read fails, which makes initialization of this class fail.
		storage = new PlaceholderStorageService(configStorage);
	}

	public static PlaceholderStorageService get() {
		return storage;
	}
}
