/*
 * Seven fixed licence states, from OK to ERROR, with no fields or behaviour.
 */
package de.lanritro.x4.server.shared.license.beans;

/**
 * The state of the installed licence.
 */
public enum LicenseStatus {
  OK, NO_LICENSE, INVALID_LICENSE, EXPIRED, WRONG_VERSION, TOO_YOUNG, ERROR
}
