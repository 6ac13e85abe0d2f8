/*
 * Builds the same cache as ShiftOneBuilder, then wraps its ShiftOne cache in a StatCache under the
 * same name, so getStatistics on the returned ShiftOneCache reports counts.
 */
package de.lanritro.integration.cache.shiftone;

import de.lanritro.integration.cache.api.Cache;

import org.shiftone.cache.decorator.stat.StatCache;

/**
 * Tracks statistics
 */
public class ShiftOneStatBuilder extends ShiftOneBuilder{
  @Override
  public Cache buildCache(String name) {
    ShiftOneCache cache = (ShiftOneCache)super.buildCache(name);
    StatCache statcache = new StatCache(name, cache.getCache());
    cache.setCache(statcache);
    return cache;
  }
}
