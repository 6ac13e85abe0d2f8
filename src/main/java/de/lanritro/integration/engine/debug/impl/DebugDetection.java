/*
 * Reports whether the calling thread is a debug thread, judged only by whether its name starts
 * with the "Debug-Thread-" prefix.
 */
package de.lanritro.integration.engine.debug.impl;

@Deprecated(forRemoval = true)
public class DebugDetection {

	private DebugDetection() {

	}

	public static boolean isDebugThread() {
		return Thread.currentThread().getName().startsWith("Debug-Thread-");
	}
}
