// Stand-in for the LFU cache factory of the ShiftOne object cache, org.shiftone.cache (no package registry serves it).
package org.shiftone.cache.policy;

import org.shiftone.cache.Cache;
import org.shiftone.cache.CacheFactory;

public class LfuCacheFactory implements CacheFactory {

	@Override
	public Cache newInstance(Object cacheName, long timeoutMilliSeconds, int maxSize) {
		return new PolicyCache(cacheName, PolicyCache.Policy.LFU, timeoutMilliSeconds, maxSize);
	}
}
