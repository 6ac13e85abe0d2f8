/*
 * Binds a store to one type so callers use plain key-value methods; each call is passed on
 * unchanged with that type added.
 */
package de.lanritro.integration.server.persistentconfig;

import de.lanritro.Copyright;

import java.util.Map;
import java.util.Set;

@Copyright("Copyright by Example Vendor. All rights reserved.")
public class State {
	/**
	 * Captured at construction, so later changes to PersistentState.store do not reach this State.
	 */
	private final StateStore store;
	private final Class<?> type;

	public State(StateStore store, Class<?> type) {
		this.store = store;
		this.type = type;
	}

	public Set<String> list() {
		return store.list(type);
	}

	public void set(String key, String value) {
		store.set(type, key, value);
	}

	public void set(Map<String, String> values) {
		store.set(type, values);
	}

	public String get(String key) {
		return store.get(type, key);
	}

	public Map<String, String> getAll() {
		return store.getAll(type);
	}

	public void remove(String key) {
		store.remove(type, key);
	}

	public void removeAll() {
		store.removeAll(type);
	}

	public void removeAll(Iterable<String> keys) {
		store.removeAll(type, keys);
	}

	public void replaceWith(Map<String, String> values) {
		store.replaceWith(type, values);
	}
}
