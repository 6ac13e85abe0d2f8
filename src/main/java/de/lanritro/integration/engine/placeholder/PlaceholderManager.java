/*
 * Sets up placeholder storage once at startup through the storage factory and logs the group names
 * it finds.
 */
package de.lanritro.integration.engine.placeholder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets up the placeholder storage when the server starts.
 */
public final class PlaceholderManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(PlaceholderManager.class);

	private PlaceholderManager() {
	}

	/**
	 * Creates the configured storage and loads all stored placeholder groups into memory, so a
	 * broken storage configuration shows at server start and not in the first process. Errors are
	 * thrown to the caller.
	 */
	public static void init() throws PlaceholderStorage.PlaceholderStorageException {
		final PlaceholderStorageService storage = PlaceholderStorageFactory.get();
		// Nothing is caught here, so a failure in either call ends init before anything is logged.
		LOGGER.info("Placeholder storage initialized with groups {}", storage.getAllGroupNames());
	}
}
