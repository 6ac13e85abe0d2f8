// Stand-in for org.shiftone.cache.Cache of the ShiftOne object cache (no package registry serves it).
package org.shiftone.cache;

public interface Cache {

	void addObject(Object key, Object value);

	/** null on a miss or when the entry has timed out. */
	Object getObject(Object key);

	void remove(Object key);

	void clear();
}
