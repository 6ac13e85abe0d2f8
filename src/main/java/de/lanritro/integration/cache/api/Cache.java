/*
 * Key-value store contract with clearing and optional usage statistics.
 */
package de.lanritro.integration.cache.api;

public interface Cache {
    void addObject(Object key, Object value);
    Object getObject(Object key);
    void clear();
	public Statistics getStatistics();
}
