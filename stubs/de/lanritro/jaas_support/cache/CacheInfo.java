/*
 * STAND-IN for de.lanritro.jaas_support.cache.CacheInfo of the maker's sign-in library (de.lanritro.jaas_support, which no package
 * registry serves): only the members this project calls, written from its callers.
 */
package de.lanritro.jaas_support.cache;

import java.io.Serializable;

/**
 * Hit and miss counts of the login cache of a {@link CacheableAuthenticator}.
 */
public class CacheInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long hitCount;
	private final long missCount;

	public CacheInfo(long hitCount, long missCount) {
		this.hitCount = hitCount;
		this.missCount = missCount;
	}

	public long getHitCount() {
		return hitCount;
	}

	public long getMissCount() {
		return missCount;
	}

	/** Hits per lookup, 0 when there was no lookup yet. */
	public double getHitRate() {
		long total = hitCount + missCount;
		return total == 0 ? 0d : (double) hitCount / total;
	}
}
