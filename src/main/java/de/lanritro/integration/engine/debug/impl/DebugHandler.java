/*
 * Receives a callstack of X4Document values and may return a callback that is handed the matching
 * result event. close does nothing unless an implementation overrides it.
 */
package de.lanritro.integration.engine.debug.impl;

import de.lanritro.integration.util.x4documents.X4Document;

import java.util.Optional;

@FunctionalInterface
public interface DebugHandler extends AutoCloseable {
	
	Optional<DebugResultCallback> handleExecution(ProcessCallstack<X4Document> preconditionInformation);

	@Override
	default void close() {

	}
}
