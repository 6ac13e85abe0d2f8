/*
 * Creates a named Cache; CacheRepository first configures the builder through its string setters.
 */
package de.lanritro.integration.cache.api;

public interface CacheBuilder {
  public Cache buildCache(String cacheName);
}
