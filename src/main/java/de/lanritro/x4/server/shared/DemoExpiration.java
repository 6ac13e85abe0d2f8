/*
 * Decides whether a demo licence has run out. It uses the licence management's current state and
 * falls back to the configured licence file when no licence is loaded yet. Only the types Trial
 * and Preview are checked. A missing or unreadable licence file yields no licence and so no
 * exception, and a caller stops when throwIfExpired throws IllegalStateException.
 */
package de.lanritro.x4.server.shared;

import de.lanritro.integration.server.license.LicenseManagement;
import de.lanritro.integration.server.license.io.LicenseParser;
import de.lanritro.integration.server.license.model.License;
import de.lanritro.integration.server.license.model.LicenseType;
import de.lanritro.integration.util.config.X4ConfigFactory;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stops a demo installation once its demo licence (type Trial or Preview) has run out: the server
 * neither starts nor runs processes with it. The end is the licence's own "valid until" date; a
 * demo licence without one counts as run out. Before the licence management has loaded a licence
 * (at the server's start), the licence file that X4config.xml names is read; other licences are
 * left to the licence management.
 */
public final class DemoExpiration {

  private DemoExpiration() {
  }

  /**
   * @throws IllegalStateException when the loaded or configured demo licence has run out
   */
  public static void throwIfExpired() {
    License license = LicenseManagement.INSTANCE.getManagementState().license;
    if (license == null) {
      license = configuredLicense();
    }
    // validUntil is compared in milliseconds against the current clock, so the licence counts as
    // run out from that exact instant, not from the end of that day.
    if (license != null && (license.type == LicenseType.Trial || license.type == LicenseType.Preview)
      && (license.validUntil == null || license.validUntil.getTime() < System.currentTimeMillis())) {
      throw new IllegalStateException("The demo licence has expired" + (license.validUntil == null ? "." : " on " + license.validUntil + "."));
    }
  }

  /**
   * @return the licence in the file x4.licenseFile, or null when there is none that reads as a licence
   */
  private static License configuredLicense() {
    try {
      // Any exception while looking up the configured path, reading the file or parsing it is
      // caught and gives null.
      return LicenseParser.readLicense(Files.readAllBytes(Paths.get(X4ConfigFactory.get().getValue("x4.licenseFile"))));
    } catch (Exception e) {
      return null;
    }
  }
}
