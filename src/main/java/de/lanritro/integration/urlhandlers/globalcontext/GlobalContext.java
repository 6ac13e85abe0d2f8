/*
 * Server-wide static key-value store backed by a ConcurrentHashMap, readable and writable from any
 * thread without extra locking.
 */
package de.lanritro.integration.urlhandlers.globalcontext;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Values shared by all processes of the server, by key.
 */
public final class GlobalContext {

	private static final Logger LOGGER = LoggerFactory.getLogger(GlobalContext.class);

	private static final Map<String, Object> VALUES = new ConcurrentHashMap<>();

	private GlobalContext() {
	}

	public static Object get(String key) {
		// ConcurrentHashMap rejects null, so a null key here or a null key or value in put throws
		// NullPointerException.
		return VALUES.get(key);
	}

	public static void put(String key, Object value) {
		// Replaces any earlier value of the key.
		VALUES.put(key, value);
	}

	/**
	 * The keys in sorted order; they are also logged at debug level.
	 */
	public static Set<String> listKeys() {
		// Copied into a TreeSet, so the result is sorted and not changed by later puts.
		Set<String> keys = new TreeSet<>(VALUES.keySet());
		LOGGER.debug("global context keys: {}", keys);
		return keys;
	}
}
