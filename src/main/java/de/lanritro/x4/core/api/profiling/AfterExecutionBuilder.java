/*
 * Fluent builder for the outcome of one execution. Each with method stores a value and returns
 * this. build stamps the current time and creates an AfterExecution. Values that are not set keep
 * their defaults: null for the start record and status, and 0 for the status code and size.
 */
package de.lanritro.x4.core.api.profiling;

import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.x4.core.api.profiling.beans.AfterExecution;
import de.lanritro.x4.core.api.profiling.beans.BeforeExecution;

import java.time.ZonedDateTime;

/**
 * Builds the AfterExecution for a BeforeExecution; the end time is taken when build is called.
 */
public class AfterExecutionBuilder {

  private BeforeExecution beforeExecution;
  private int resultSize = 0;
  private int statusCode;
  private ProcessStatus processStatus;

  public AfterExecutionBuilder forBeforeExecution(final BeforeExecution beforeExecution) {
    this.beforeExecution = beforeExecution;
    return this;
  }

  /**
   * Only the size of the document is kept; null counts as 0 bytes.
   */
  public AfterExecutionBuilder withResultDocument(final X4Document result) {
    // Only the byte length of the stored content is kept, in its own encoding.
    this.resultSize = result == null ? 0 : result.getAsByteArray().length;
    return this;
  }

  public AfterExecutionBuilder withStatusCode(final int statusCode) {
    this.statusCode = statusCode;
    return this;
  }

  public AfterExecutionBuilder withProcessStatus(final ProcessStatus processStatus) {
    this.processStatus = processStatus;
    return this;
  }

  public AfterExecution build() {
    // Each call takes a new timestamp. Without forBeforeExecution, getDuration and toString of the
    // result throw NullPointerException.
    return new AfterExecution(beforeExecution, ZonedDateTime.now(), resultSize, statusCode, processStatus);
  }
}
