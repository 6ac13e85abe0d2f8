/*
 * Plain holder for counts of cache gets, hits, misses, additions and removals plus a description;
 * its setters only store values and nothing here updates them, and a cache may return null
 * instead, as MissCache does.
 */
package de.lanritro.integration.cache.api;

public class Statistics {

	private String description	= null;		  	// Beschreibung des Caches und des Analysebereiches
	private int getCount		= 0;				// Anzahl der get-Zugriffe
	private int hitCount		= 0;				// Anzahl der Treffer
	private int missCount		= 0;				// Anzahl der Fehltreffer
	private int addCount		= 0;				// Anzahl der Cache-Einfuege-Operationen
	private int removeCount		= 0;				// Anzahl der Loesch-Operationen
	
	
	
	public int getAddCount() {
		return addCount;
	}
	public void setAddCount(int addCount) {
		this.addCount = addCount;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public int getGetCount() {
		return getCount;
	}
	public void setGetCount(int getCount) {
		this.getCount = getCount;
	}
	public int getHitCount() {
		return hitCount;
	}
	public void setHitCount(int hitCount) {
		this.hitCount = hitCount;
	}
	public int getMissCount() {
		return missCount;
	}
	public void setMissCount(int missCount) {
		this.missCount = missCount;
	}
	public int getRemoveCount() {
		return removeCount;
	}
	public void setRemoveCount(int removeCount) {
		this.removeCount = removeCount;
	}
	
	
	public String toString () {
		// The description must be set, since concat is called on it; each counter then follows on
		// its own tab-indented line in get, hit, add, miss, remove order, e.g. "main" then
		// "\tgetCount    = 10".
		String result = getDescription();
		result = result.concat("\n\tgetCount    = " + getGetCount());
		result = result.concat("\n\thitCount    = " + getHitCount());
		result = result.concat("\n\taddCount    = " + getAddCount());
		result = result.concat("\n\tmissCount   = " + getMissCount());
		result = result.concat("\n\tremoveCount = " + getRemoveCount());

		return result;
	}

}
