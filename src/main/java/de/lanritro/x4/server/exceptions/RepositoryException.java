/*
 * Unchecked repository failure and the parent of RepositoryNotFoundException, so catching it also
 * catches that subtype.
 */
package de.lanritro.x4.server.exceptions;

/**
 * A repository could not be read or changed.
 */
public class RepositoryException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public RepositoryException(String message) {
    super(message);
  }

  public RepositoryException(String message, Throwable cause) {
    super(message, cause);
  }

  public RepositoryException(Throwable cause) {
    super(cause);
  }
}
