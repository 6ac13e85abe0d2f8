/*
 * Unchecked, so callers need not declare it; the two-argument form keeps the underlying failure as
 * the cause.
 */
package de.lanritro.x4.server.exception;

/**
 * A process ended with an error or could not be run.
 */
public class ProcessExecutionException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public ProcessExecutionException(String message) {
    super(message);
  }

  public ProcessExecutionException(String message, Throwable cause) {
    super(message, cause);
  }
}
