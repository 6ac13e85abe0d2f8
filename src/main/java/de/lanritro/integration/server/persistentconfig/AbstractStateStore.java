/*
 * Derives the bulk operations of StateStore from the single-key ones, so subclasses need only
 * init, get, getAll and per-key set and remove.
 */
package de.lanritro.integration.server.persistentconfig;

import de.lanritro.Copyright;

import java.util.Map;
import java.util.Set;

@Copyright("Copyright by Example Vendor. All rights reserved.")
public abstract class AbstractStateStore implements StateStore {

	@Override
	public Set<String> list(Class<?> type) {
		return getAll(type).keySet();
	}

	@Override
	public void set(Class<?> type, Map<String, String> values) {
		for (Map.Entry<String, String> entry : values.entrySet()) {
			set(type, entry.getKey(), entry.getValue());
		}
	}

	@Override
	public void removeAll(Class<?> type) {
		// The keys are listed first and then removed one by one.
		removeAll(type, list(type));
	}

	@Override
	public void removeAll(Class<?> type, Iterable<String> keys) {
		for (String key : keys) {
			remove(type, key);
		}
	}

	@Override
	public void replaceWith(Class<?> type, Map<String, String> values) {
		// Clearing first makes keys that are missing from values disappear; the two steps are
		// separate calls.
		removeAll(type);
		set(type, values);
	}
}
