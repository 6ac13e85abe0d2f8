/*
 * Checked exception whose message is the canonical name of the class that lacks a license.
 */
package de.lanritro.integration.server.license;

public class InsufficientLicenseException extends Exception {

  private static final long serialVersionUID = 2456093373279030717L;

  public InsufficientLicenseException(Class<?> clazz) {
    super(clazz.getCanonicalName());
  }

}
