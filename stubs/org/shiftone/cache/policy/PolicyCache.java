// Stand-in for the policy caches of the ShiftOne object cache, org.shiftone.cache (no package registry serves it).
package org.shiftone.cache.policy;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.shiftone.cache.Cache;

/**
 * A bounded cache whose entries expire timeout milliseconds after they were added. When a new key
 * does not fit, one entry is evicted: the least frequently used (LFU, the oldest among equals),
 * the least recently used (LRU) or the first added (FIFO).
 */
public class PolicyCache implements Cache {

	public enum Policy { LFU, LRU, FIFO }

	private static final class Entry {
		final Object value;
		final long expires;
		long uses;

		Entry(Object value, long expires) {
			this.value = value;
			this.expires = expires;
		}
	}

	private final String name;
	private final Policy policy;
	private final long timeout;
	private final int maxSize;
	private final LinkedHashMap<Object, Entry> entries;

	public PolicyCache(Object name, Policy policy, long timeoutMilliSeconds, int maxSize) {
		this.name = String.valueOf(name);
		this.policy = policy;
		this.timeout = timeoutMilliSeconds;
		this.maxSize = maxSize;
		// access order moves a read entry to the end, so the head is the least recently used
		this.entries = new LinkedHashMap<>(16, 0.75f, policy == Policy.LRU);
	}

	@Override
	public synchronized void addObject(Object key, Object value) {
		if (maxSize <= 0) {
			return;
		}
		entries.remove(key);
		if (entries.size() >= maxSize) {
			removeExpired();
		}
		if (entries.size() >= maxSize) {
			entries.remove(victim());
		}
		entries.put(key, new Entry(value, System.currentTimeMillis() + timeout));
	}

	@Override
	public synchronized Object getObject(Object key) {
		Entry entry = entries.get(key);
		if (entry == null) {
			return null;
		}
		if (entry.expires <= System.currentTimeMillis()) {
			entries.remove(key);
			return null;
		}
		entry.uses++;
		return entry.value;
	}

	@Override
	public synchronized void remove(Object key) {
		entries.remove(key);
	}

	@Override
	public synchronized void clear() {
		entries.clear();
	}

	private void removeExpired() {
		long now = System.currentTimeMillis();
		entries.values().removeIf(e -> e.expires <= now);
	}

	private Object victim() {
		Iterator<Map.Entry<Object, Entry>> it = entries.entrySet().iterator();
		Map.Entry<Object, Entry> victim = it.next();
		if (policy == Policy.LFU) {
			while (it.hasNext()) {
				Map.Entry<Object, Entry> e = it.next();
				if (e.getValue().uses < victim.getValue().uses) {
					victim = e;
				}
			}
		}
		return victim.getKey();
	}

	@Override
	public String toString() {
		return policy + " cache " + name + " (size " + maxSize + ", timeout " + timeout + " ms)";
	}
}
