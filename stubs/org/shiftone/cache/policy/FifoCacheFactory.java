// Stand-in for the FIFO cache factory of the ShiftOne object cache, org.shiftone.cache (no package registry serves it).
package org.shiftone.cache.policy;

import org.shiftone.cache.Cache;
import org.shiftone.cache.CacheFactory;

public class FifoCacheFactory implements CacheFactory {

	@Override
	public Cache newInstance(Object cacheName, long timeoutMilliSeconds, int maxSize) {
		return new PolicyCache(cacheName, PolicyCache.Policy.FIFO, timeoutMilliSeconds, maxSize);
	}
}
