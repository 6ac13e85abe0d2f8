// Stand-in for org.shiftone.cache.CacheFactory of the ShiftOne object cache (no package registry serves it).
package org.shiftone.cache;

public interface CacheFactory {

	/**
	 * @param timeoutMilliSeconds how long an entry lives after it was added
	 * @param maxSize             number of entries kept; the eviction policy picks the one to drop
	 */
	Cache newInstance(Object cacheName, long timeoutMilliSeconds, int maxSize);
}
