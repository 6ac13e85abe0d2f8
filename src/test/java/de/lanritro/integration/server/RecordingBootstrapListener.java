/*
 * Records each BootstrapListener callback as its method name, in call order, in one shared static
 * list, so boot tests can read which notifications arrived and in what sequence.
 */
package de.lanritro.integration.server;

import de.lanritro.x4.server.bootstrap.BootstrapListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Found by iXserv's class-path scan like any listener of the server; records the calls it gets.
 */
public class RecordingBootstrapListener implements BootstrapListener {

	/**
	 * The list is static because the server, not a test, creates the instance. Copy-on-write lets
	 * tests read it while other threads append. It is never cleared, so entries collect for the
	 * whole JVM run.
	 */
	static final List<String> CALLS = new CopyOnWriteArrayList<>();

	@Override
	public void initialize() {
		CALLS.add("initialize");
	}

	@Override
	public void serverStarted() {
		CALLS.add("serverStarted");
	}

	@Override
	public void licenseLoaded() {
		CALLS.add("licenseLoaded");
	}

	@Override
	public void serverShutdown() {
		CALLS.add("serverShutdown");
	}
}
