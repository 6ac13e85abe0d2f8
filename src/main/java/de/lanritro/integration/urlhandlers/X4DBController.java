/*
 * Enum singleton keeping the shared repository access in an AtomicReference, so a value set on one
 * thread is seen by URL handlers on any other; set may replace it at any time, and set(null) makes
 * get fail again.
 */
package de.lanritro.integration.urlhandlers;

import de.lanritro.x4.server.project.repository.GlobalAccess;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds the repository access that the x4db: and xstore: URL handlers read through. iXserv sets it
 * on start.
 */
public enum X4DBController {
	INSTANCE;

	private final AtomicReference<GlobalAccess> access = new AtomicReference<>();

	public void set(GlobalAccess globalAccess) {
		access.set(globalAccess);
	}

	/**
	 * @throws IllegalStateException while no access is set
	 */
	public GlobalAccess get() {
		GlobalAccess globalAccess = access.get();
		if (globalAccess == null) {
			throw new IllegalStateException("The x4db repository access is not initialized.");
		}
		return globalAccess;
	}
}
