/*
 * Being a RepositoryException, it is caught by any handler of repository failures in general.
 */
package de.lanritro.x4.server.exceptions;

/**
 * No repository has the requested name.
 */
public class RepositoryNotFoundException extends RepositoryException {

  private static final long serialVersionUID = 1L;

  public RepositoryNotFoundException(String message) {
    super(message);
  }
}
