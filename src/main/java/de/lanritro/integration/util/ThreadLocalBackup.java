/*
 * Captures three per-thread values in the constructor and writes them back in restoreBackup; the
 * pair brackets code that replaces those values, and restoreBackup belongs in a finally block so
 * an exception inside does not leave the inner values on the thread.
 */
package de.lanritro.integration.util;

import de.lanritro.integration.engine.context.api.ThreadLocalFacadeForContext;
import de.lanritro.integration.engine.context.api.EngineContext;
import de.lanritro.integration.urlhandlers.context.ThreadLocalFacade;

import java.util.Map;

/**
 * Snapshot of the process thread locals of the current thread (the process variable map of
 * ThreadLocalFacade, the engine context of ThreadLocalFacadeForContext and the slf4j MDC). Taken
 * when constructed; {@link #restoreBackup()} puts those values back, so a nested process call
 * leaves the caller's values in place.
 */
public class ThreadLocalBackup {

	private final Map<String, Object> variables;

	private final EngineContext context;

	private final Map<String, String> mdc;

	public ThreadLocalBackup() {
		variables = ThreadLocalFacade.get();
		context = ThreadLocalFacadeForContext.getContextObject();
		// getCopyOfContextMap gives null when this thread has no MDC map, which restoreBackup
		// turns into MDC.clear().
		mdc = org.slf4j.MDC.getCopyOfContextMap();
	}

	/**
	 * Restores the snapshot; values that were not set are cleared.
	 */
	public void restoreBackup() {
		// Each of the three values is restored on its own, so null in one does not affect the
		// others; calling restoreBackup again puts the same snapshot back.
		if (variables == null) {
			ThreadLocalFacade.clear();
		} else {
			ThreadLocalFacade.init(variables);
		}
		if (context == null) {
			ThreadLocalFacadeForContext.clear();
		} else {
			ThreadLocalFacadeForContext.init(context);
		}
		if (mdc == null) {
			org.slf4j.MDC.clear();
		} else {
			org.slf4j.MDC.setContextMap(mdc);
		}
	}
}
