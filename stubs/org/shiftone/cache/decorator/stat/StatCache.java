// Stand-in for org.shiftone.cache.decorator.stat.StatCache of the ShiftOne object cache (no package registry serves it).
package org.shiftone.cache.decorator.stat;

import java.util.concurrent.atomic.AtomicLong;

import org.shiftone.cache.Cache;

/**
 * Counts the operations on the decorated cache. printStats writes one line per figure to
 * System.out, in this order: description, get, add, remove, miss, miss ratio, hit.
 */
public class StatCache implements Cache {

	private final String name;
	private final Cache cache;
	private final AtomicLong gets = new AtomicLong();
	private final AtomicLong adds = new AtomicLong();
	private final AtomicLong removes = new AtomicLong();
	private final AtomicLong misses = new AtomicLong();
	private final AtomicLong hits = new AtomicLong();

	public StatCache(String name, Cache cache) {
		this.name = name;
		this.cache = cache;
	}

	@Override
	public void addObject(Object key, Object value) {
		adds.incrementAndGet();
		cache.addObject(key, value);
	}

	@Override
	public Object getObject(Object key) {
		gets.incrementAndGet();
		Object value = cache.getObject(key);
		if (value == null) {
			misses.incrementAndGet();
		} else {
			hits.incrementAndGet();
		}
		return value;
	}

	@Override
	public void remove(Object key) {
		removes.incrementAndGet();
		cache.remove(key);
	}

	@Override
	public void clear() {
		cache.clear();
	}

	public void printStats() {
		long get = gets.get();
		long miss = misses.get();
		System.out.println("StatCache " + name + ": " + cache);
		System.out.println("  get    = " + get);
		System.out.println("  add    = " + adds.get());
		System.out.println("  remove = " + removes.get());
		System.out.println("  miss   = " + miss);
		System.out.println("  miss % = " + (get == 0 ? 0 : miss * 100 / get));
		System.out.println("  hit    = " + hits.get());
	}
}
