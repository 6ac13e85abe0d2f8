/*
 * Decorates another cache with read-through loading: lookups go to the decorated cache, and on a
 * miss the subclass's loadObject supplies the value, which is then stored back. CacheRepository
 * sets the decorated cache after construction, and every method needs it set before use.
 */
package de.lanritro.integration.cache.api;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for handling cache misses
 * <p/>
 */
public abstract class MissHandlerBase implements Cache {

    private static Logger logger = LoggerFactory.getLogger(MissHandlerBase.class);
    private Cache decoratedCache = null;

    /**
     * Creates a new instance of MissHandlerBase */
    public MissHandlerBase() {
    }

    public MissHandlerBase(Cache cache) {
        decoratedCache = cache;
    }

    public final Cache getDecoratedCache() {
        return decoratedCache;
    }

    public final void setDecoratedCache(Cache decoratedCache) {
        this.decoratedCache = decoratedCache;
    }

    public final void addObject(Object key, Object value) {
        decoratedCache.addObject(key, value);
    }

    public final Object getObject(Object key) {
        try {
            Object obj = decoratedCache.getObject(key);

            // Only null counts as a miss, so a loaded null is stored and loaded again on every
            // lookup; behind a MissCache every lookup reaches loadObject.
            if (obj != null) {
                return obj;
            }

            logger.debug("Cache missed: " + key);

            obj = loadObject(key);

            logger.debug("Object loaded: " + key);

            decoratedCache.addObject(key, obj);

            logger.debug("Object added: " + key);

            return obj;
        } catch (Exception e) {
            // Any failure from the decorated cache or the loader is logged and rethrown unchecked
            // with the same message and cause.
            logger.error(e.getMessage(), e);
            throw new RuntimeException(e.getMessage(), e);
        }
    }

	public Statistics getStatistics() {
		return decoratedCache.getStatistics();
	}

    public abstract Object loadObject(Object key);

    public final void clear() {
        decoratedCache.clear();
    }
}
