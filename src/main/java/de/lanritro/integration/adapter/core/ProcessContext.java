/*
 * Static, non-instantiable access to the engine context bound to the current thread through
 * ThreadLocalFacadeForContext; set, get and remove each fetch that context anew and delegate to
 * its keyed object store.
 */
package de.lanritro.integration.adapter.core;

import de.lanritro.integration.engine.context.api.EngineContext;
import de.lanritro.integration.engine.context.api.ThreadLocalFacadeForContext;

public final class ProcessContext {

	private ProcessContext() {
	}

	public static EngineContext getEngineContext() {
		return ThreadLocalFacadeForContext.getContextObject();
	}

	public static void set(String key, Object obj)
	{
		getEngineContext().setObject(key, obj);
	}
	
	public static Object get(String key)
	{
		return getEngineContext().getObject(key);
	}
	
	public static void remove(String key)
	{
		getEngineContext().removeObject(key);
	}
}
