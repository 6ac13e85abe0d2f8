/*
 * Picks the StateStore once, when the class is first initialized, from the config keys
 * x4.server.persistentState.class and x4.server.persistentState.parameter. The named class must be
 * a StateStore with a no-argument constructor; it is created and then init is called with the
 * parameter list. A missing name, a class that cannot be found or any exception during setup all
 * end in a NullStore. of(type) binds the shared store to one type.
 */
package de.lanritro.integration.server.persistentconfig;

import de.lanritro.Copyright;
import de.lanritro.integration.util.config.X4ConfigFactory;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Copyright("Copyright by Example Vendor. All rights reserved.")
public class PersistentState {

	private static final Logger LOGGER = LoggerFactory.getLogger(PersistentState.class);

	/**
	 * The field is package-private and volatile, so code in this package can swap the store and
	 * later calls to of see the new one; State objects made earlier keep the old store.
	 */
	static volatile StateStore store = instanciateStore();

	public static State of(Class<?> type) {
		if (type == null) {
			throw new NullPointerException("You have to provide a type for the perstitent state system");
		}
		return new State(store, type);
	}


	private static StateStore instanciateStore() {
		String className = X4ConfigFactory.get().getValue("x4.server.persistentState.class");
		List<String> parameters = X4ConfigFactory.get().getValues("x4.server.persistentState.parameter");

		if (className != null) {
			LOGGER.info("Requested storage class is: " + className);
			LOGGER.info(parameters.size() + " parameters provided");

			try {
				// locateClass may return null; in that case, as on an exception, execution reaches
				// the NullStore fallback.
				Class<? extends StateStore> clazz = X4ConfigFactory.locateClass(className, StateStore.class);
				if (clazz != null) {
					StateStore cs = clazz.newInstance();
					cs.init(parameters);
					return cs;
				}
			} catch (Exception e) {
				LOGGER.error("Failed to set up the storage.", e);
			}

			LOGGER.error("Using NullStore for storage. So no state is stored, and all systems work with their default values.");
			return new NullStore();
		} else {
			LOGGER.warn("No storage implementation requested, therefore NullStore is used. So no state is stored, and all systems work with their default values.");
			return new NullStore();
		}
	}

}
