package de.lanritro.integration.cache.api;

/**
 * class never cache anything
 */
public class MissCache implements Cache {

    public void addObject (Object key, Object value) {
	//nothing todo (never cache anything)
    }

    /**
     * Always null, so every lookup counts as a miss.
     */
    public Object getObject (Object key) {
        return null;
    }

    public void clear () {
	//nothing todo
    }

    public Statistics getStatistics () {
	return null;
    }
}
