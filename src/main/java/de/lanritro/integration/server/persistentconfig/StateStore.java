/*
 * Key-value storage of strings, divided into separate namespaces by Class. PersistentState calls
 * init once with the configured parameters before handing the store out. Implementations range
 * from the fully no-op NullStore to the in-memory store.
 */
package de.lanritro.integration.server.persistentconfig;

import de.lanritro.Copyright;

import java.util.List;
import java.util.Map;
import java.util.Set;

@Copyright("Copyright by Example Vendor. All rights reserved.")
public interface StateStore {

	public void init(List<String> parameters);

	public Set<String> list(Class<?> type);

	public void set(Class<?> type, String key, String value);
	public void set(Class<?> type, Map<String, String> values);
	public String get(Class<?> type, String key);
	public Map<String,String> getAll(Class<?> type);

	public void remove(Class<?> type, String key);
	public void removeAll(Class<?> type);
	public void removeAll(Class<?> type, Iterable<String> keys);
	/**
	 * Replaces all pairs of a type, so keys missing from values are removed.
	 */
	public void replaceWith(Class<?> type, Map<String, String> values);

}
