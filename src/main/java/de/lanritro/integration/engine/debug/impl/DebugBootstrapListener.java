package de.lanritro.integration.engine.debug.impl;

import de.lanritro.x4.server.bootstrap.BootstrapListenerAdapter;

/**
 * Removes leftover temporary debug files on server start and shutdown.
 */
public class DebugBootstrapListener extends BootstrapListenerAdapter {
	@Override
	public void serverStarted() {
		// Runs on start as well, to remove files left behind by a run that never reached shutdown.
		DocumentCache.INSTANCE.cleanup();
	}

	@Override
	public void serverShutdown() {
		DocumentCache.INSTANCE.cleanup();
	}
}
