/*
 * Status values carried in BeforeExecution and AfterExecution, which only store and print them.
 */
package de.lanritro.x4.core.api.profiling;

/**
 * State of a process or process step as reported to the profilers.
 */
public enum ProcessStatus {
  RUNNING, FINISHED, PAUSED, TERMINATED, ERROR
}
