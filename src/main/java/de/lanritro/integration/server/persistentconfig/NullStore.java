/*
 * Store that keeps nothing: every write is dropped and reads return null or empty collections.
 * PersistentState falls back to it when no working store is configured, so callers always get
 * their defaults. The empty collections cannot be modified, so callers must not try to change
 * them.
 */
package de.lanritro.integration.server.persistentconfig;

import de.lanritro.Copyright;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Copyright("Copyright by Example Vendor. All rights reserved.")
public class NullStore implements StateStore {

	@Override
	public void init(List<String> parameter) {
	}

	@Override
	public Set<String> list(Class<?> clazz) {
		return Collections.emptySet();
	}

	@Override
	public void set(Class<?> type, String key, String value) {
	}

	@Override
	public void set(Class<?> type, Map<String, String> values) {	
	}

	@Override
	public String get(Class<?> type, String key) {
		return null;
	}

	@Override
	public Map<String, String> getAll(Class<?> type) {
		return Collections.emptyMap();
	}

	@Override
	public void remove(Class<?> type, String key) {
	}

	@Override
	public void removeAll(Class<?> type) {
	}

	@Override
	public void removeAll(Class<?> type, Iterable<String> keys) {
	}

	@Override
	public void replaceWith(Class<?> type, Map<String, String> values) {
	}

}
