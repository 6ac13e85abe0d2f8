/*
 * Single-operation interface for clearing caches.
 */
package de.lanritro.integration.server.services.jmx;

public interface X4ManagementHandler {
	public void resetCache();
}
