/*
 * Builds the handler table of one server. For every shared definition it loads the handler class,
 * creates and initialises a new instance, and stores it in a fresh record under the same function
 * name or IDoc type, which getHandlerRecord then looks up.
 */
package de.lanritro.integration.sapjcoserver;

import de.lanritro.integration.server.api.i_iXjava;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The handlers of one server by function name or IDoc type. Each server gets its own handler
 * instances (a handler keeps the tid and the result of the call it is working on), created from
 * the shared method definitions and initialised with the server properties as they are now,
 * overlaid by the properties of the method.
 */
public class RequestHandlerRepository {

	private final Map<String, HandlerRepositoryRecord> records = new HashMap<>();

	/**
	 * @throws Exception
	 *             if a handler class cannot be loaded or instantiated
	 */
	public RequestHandlerRepository(i_iXjava ixserv, Map<String, HandlerRepositoryRecord> definitions, Properties properties) throws Exception {
		for (Map.Entry<String, HandlerRepositoryRecord> entry : definitions.entrySet()) {
			HandlerRepositoryRecord definition = entry.getValue();

			// Method properties override server properties with the same key. For example, server
			// userID=a and method userID=b give the handler userID=b. The entries are copied, so
			// later changes to the server Properties do not reach the handler.
			Map<Object, Object> settings = new HashMap<>(properties);
			if (definition.getSettings() != null) {
				settings.putAll(definition.getSettings());
			}
			// Loaded and initialised through this class's loader. The class must implement
			// IRequestHandler and have a no-argument constructor; otherwise the exception ends the
			// whole construction.
			IRequestHandler handler = Class.forName(definition.getClassName(), true, RequestHandlerRepository.class.getClassLoader())
					.asSubclass(IRequestHandler.class).getDeclaredConstructor().newInstance();
			handler.init(ixserv, settings);

			// A new record keeps the handler out of the shared definition, so no two servers share
			// a handler instance.
			HandlerRepositoryRecord record = new HandlerRepositoryRecord();
			record.setClassName(definition.getClassName());
			record.setWait_for_result(definition.isWait_for_result());
			record.setSettings(definition.getSettings());
			record.setHandler(handler);
			records.put(entry.getKey(), record);
		}
	}

	/** The record of a function name or IDoc type, or null if none is defined. */
	public HandlerRepositoryRecord getHandlerRecord(String name) {
		return records.get(name);
	}
}
