package de.lanritro.x4.server.shared;

import de.lanritro.integration.server.license.LicenseManagement;
import de.lanritro.integration.server.license.model.License;
import de.lanritro.integration.server.license.model.LicenseType;

/**
 * Stops a demo installation once its demo licence (type Trial or Preview) has run out: the server
 * neither starts nor runs processes with it. The end is the licence's own "valid until" date; a
 * demo licence without one counts as run out. Other licences, and the state before a licence is
 * loaded, are left to the licence management.
 */
public final class DemoExpiration {

  private DemoExpiration() {
  }

  /**
   * @throws IllegalStateException when the loaded demo licence has run out
   */
  public static void throwIfExpired() {
    License license = LicenseManagement.INSTANCE.getManagementState().license;
    if (license != null && (license.type == LicenseType.Trial || license.type == LicenseType.Preview)
      && (license.validUntil == null || license.validUntil.getTime() < System.currentTimeMillis())) {
      throw new IllegalStateException("The demo licence has expired" + (license.validUntil == null ? "." : " on " + license.validUntil + "."));
    }
  }
}
