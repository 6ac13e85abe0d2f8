/*
 * Immutable record of how an execution ended. It links back to its BeforeExecution, so the
 * duration and callstack come from the start record instead of being stored twice. All fields are
 * set once in the constructor.
 */
package de.lanritro.x4.core.api.profiling.beans;

import de.lanritro.x4.core.api.profiling.ProcessStatus;

import java.io.Serializable;
import java.time.Duration;
import java.time.ZonedDateTime;

/**
 * Sent to the profilers after a process or process step has run. Built by AfterExecutionBuilder.
 */
public class AfterExecution implements Serializable {

  private static final long serialVersionUID = -1630994312271525418L;

  private final BeforeExecution beforeExecution;
  private final ZonedDateTime timestamp;
  private final int resultSize;
  private final int statusCode;
  private final ProcessStatus processStatus;

  public AfterExecution(final BeforeExecution beforeExecution, final ZonedDateTime timestamp, final int resultSize, final int statusCode,
      final ProcessStatus processStatus) {
    this.beforeExecution = beforeExecution;
    this.timestamp = timestamp;
    this.resultSize = resultSize;
    this.statusCode = statusCode;
    this.processStatus = processStatus;
  }

  public BeforeExecution getBeforeExecution() {
    return beforeExecution;
  }

  public ZonedDateTime getTimestamp() {
    return timestamp;
  }

  public Duration getDuration() {
    // E.g. start 10:00:00.000 and end 10:00:01.250 give PT1.25S. A null start record throws
    // NullPointerException.
    return Duration.between(beforeExecution.getTimestamp(), timestamp);
  }

  /**
   * @return size of the result document in bytes, 0 without result
   */
  public int getResultSize() {
    return resultSize;
  }

  public int getStatusCode() {
    return statusCode;
  }

  public ProcessStatus getProcessStatus() {
    return processStatus;
  }

  @Override
  public String toString() {
    // The duration is printed in whole milliseconds (toMillis truncates), e.g. 1.25 s prints as
    // 1250 ms.
    return "AfterExecution [" + beforeExecution.getCallstack() + ", " + timestamp + ", " + getDuration().toMillis() + " ms, result=" + resultSize
        + ", status=" + statusCode + ", " + processStatus + "]";
  }
}
