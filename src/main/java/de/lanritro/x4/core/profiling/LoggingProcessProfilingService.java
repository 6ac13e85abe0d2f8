/*
 * Implements the profiler callbacks by logging each event object's toString through one named
 * SLF4J logger. Process events go out at debug and step events at trace, so steps can be silenced
 * on their own. Nothing is kept between calls.
 */
package de.lanritro.x4.core.profiling;

import de.lanritro.x4.core.api.profiling.beans.AfterExecution;
import de.lanritro.x4.core.api.profiling.beans.BeforeExecution;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The profiling service the server ships (registered in META-INF/services): writes every
 * profiling event to the logger "de.lanritro.x4.profiling", processes at debug level and process
 * steps at trace level.
 */
public class LoggingProcessProfilingService implements ProcessProfilingServiceLegacyAdapter {

  /**
   * A fixed logger name, so logging configuration can target profiling output apart from other
   * classes.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger("de.lanritro.x4.profiling");

  @Override
  public void notifyBeforeProcessExecutionProfilers(final BeforeExecution beforeExecution) {
    // With the placeholder form, toString, including the callstack walk, runs only when the level
    // is enabled.
    LOGGER.debug("process start: {}", beforeExecution);
  }

  @Override
  public void notifyAfterProcessExecutionProfilers(final AfterExecution afterExecution) {
    LOGGER.debug("process end: {}", afterExecution);
  }

  @Override
  public void notifyBeforeProcessStepExecutionProfilers(final BeforeExecution beforeExecution) {
    // Step events use the finer trace level, so they appear only when trace is enabled for this
    // logger.
    LOGGER.trace("step start: {}", beforeExecution);
  }

  @Override
  public void notifyAfterProcessStepExecutionProfilers(final AfterExecution afterExecution) {
    LOGGER.trace("step end: {}", afterExecution);
  }
}
