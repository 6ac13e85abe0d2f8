/*
 * Marks a process-context value that EngineContext.close releases through close().
 */
package de.lanritro.integration.engine.context.api;

public interface CloseableContextParameter {
  void close();
}
