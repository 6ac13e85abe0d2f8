/*
 * Static per-thread holder: init binds a map to the calling thread, get returns it or null, and
 * clear removes it; a pooled thread keeps its map until clear is called.
 */
package de.lanritro.integration.urlhandlers.context;

import java.util.Map;

/**
 * Holds the variable map of the process that runs on the current thread.
 */
public class ThreadLocalFacade {

	private static final ThreadLocal<Map<String, Object>> data = new ThreadLocal<>();

	private ThreadLocalFacade() {
	}

	/**
	 * The map itself is kept, not a copy, so the process sees later changes.
	 */
	public static void init(Map<String, Object> variables) {
		data.set(variables);
	}

	public static Map<String, Object> get() {
		return data.get();
	}

	public static void clear() {
		data.remove();
	}
}
