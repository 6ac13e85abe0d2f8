/*
 * Unchecked project failure; the cause-only constructor takes the cause's toString as its message,
 * as RuntimeException does.
 */
package de.lanritro.x4.server.exceptions;

/**
 * A project could not be read or changed.
 */
public class ProjectException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public ProjectException(String message) {
    super(message);
  }

  public ProjectException(String message, Throwable cause) {
    super(message, cause);
  }

  public ProjectException(Throwable cause) {
    super(cause);
  }
}
