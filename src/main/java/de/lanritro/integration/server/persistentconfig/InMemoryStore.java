/*
 * Keeps state in memory as one ConcurrentHashMap per type, created on first use of that type.
 * Reads of single values go straight to the map, while list and getAll return copies, so callers
 * can change the result without touching the store. init ignores its parameters. Because
 * ConcurrentHashMap rejects nulls, a null key or value passed to set or get throws
 * NullPointerException.
 */
package de.lanritro.integration.server.persistentconfig;

import de.lanritro.Copyright;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

@Copyright("Copyright by Example Vendor. All rights reserved.")
public class InMemoryStore implements StateStore {

	/**
	 * The map is keyed by type; each value holds that type's key-value pairs.
	 */
	private ConcurrentMap<Class<?>, Map<String, String>> store = new ConcurrentHashMap<>();

	@Override
	public void init(List<String> parameter) {}

	@Override
	public Set<String> list(Class<?> type) {
		Map<String, String> data = getOrCreateData(type);
		return new HashSet<>(data.keySet());
	}

	@Override
	public void set(Class<?> type, String key, String value) {
		Map<String, String> data = getOrCreateData(type);
		data.put(key, value);
	}

	@Override
	public void set(Class<?> type, Map<String, String> values) {
		Map<String, String> data = getOrCreateData(type);
		data.putAll(values);
	}

	@Override
	public String get(Class<?> type, String key) {
		Map<String, String> data = getOrCreateData(type);
		return data.get(key);
	}

	@Override
	public Map<String, String> getAll(Class<?> type) {
		Map<String, String> data = getOrCreateData(type);
		return new HashMap<>(data);
	}

	@Override
	public void remove(Class<?> type, String key) {
		Map<String, String> data = getOrCreateData(type);
		data.remove(key);
	}

	@Override
	public void removeAll(Class<?> type) {
		Map<String, String> data = getOrCreateData(type);
		data.clear();
	}

	@Override
	public void removeAll(Class<?> type, Iterable<String> keys) {
		Map<String, String> data = getOrCreateData(type);
		for (String key : keys) {
			data.remove(key);
		}
	}

	/**
	 * clear and putAll are two steps, so a concurrent reader can see the map empty or half filled.
	 */
	@Override
	public void replaceWith(Class<?> type, Map<String, String> values) {
		Map<String, String> data = getOrCreateData(type);
		data.clear();
		data.putAll(values);
	}

	/**
	 * Any access, even a read, creates an empty map for an unknown type. putIfAbsent followed by a
	 * second get makes threads that race here all use the same map; the map built by a losing
	 * thread is thrown away.
	 */
	private Map<String, String> getOrCreateData(Class<?> type) {
		Map<String, String> data = store.get(type);
		if (data == null) {
			data = new ConcurrentHashMap<>();
			store.putIfAbsent(type, data);
			data = store.get(type);
		}
		return data;
	}

}
