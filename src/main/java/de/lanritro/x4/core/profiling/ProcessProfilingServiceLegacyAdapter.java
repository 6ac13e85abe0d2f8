/*
 * Declares the callbacks that pass before-execution and after-execution events to profilers, both
 * for whole processes and for single process steps; ServiceLoader supplies the implementation.
 */
package de.lanritro.x4.core.profiling;

import de.lanritro.x4.core.api.profiling.beans.AfterExecution;
import de.lanritro.x4.core.api.profiling.beans.BeforeExecution;

// Implementation is looked up via ServiceLoader in ProcessProfilingServiceLookup
public interface ProcessProfilingServiceLegacyAdapter {
  void notifyBeforeProcessExecutionProfilers(final BeforeExecution beforeExecution);

  void notifyAfterProcessExecutionProfilers(final AfterExecution afterExecution);

  void notifyBeforeProcessStepExecutionProfilers(final BeforeExecution beforeExecution);

  void notifyAfterProcessStepExecutionProfilers(final AfterExecution afterExecution);
}
