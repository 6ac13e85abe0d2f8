/*
 * Static shortcuts for the current thread's engine context, fetched anew from
 * ThreadLocalFacadeForContext on every call, so stored objects are reached only through that
 * thread's bound context.
 */
package de.lanritro.integration.adapter;

import de.lanritro.integration.engine.context.api.EngineContext;
import de.lanritro.integration.engine.context.api.ThreadLocalFacadeForContext;

public class XrouteProcessContext {

	public static EngineContext getEngineContext() {
		return ThreadLocalFacadeForContext.getContextObject();
	}

	public static void set(String key, Object obj) {
		getEngineContext().setObject(key, obj);
	}

	public static Object get(String key) {
		return getEngineContext().getObject(key);
	}

	public static void remove(String key) {
		getEngineContext().removeObject(key);
	}
}
