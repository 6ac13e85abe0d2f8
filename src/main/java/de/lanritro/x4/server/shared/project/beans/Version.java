/*
 * Parses a version string once into its leading numeric parts and a qualifier, and keeps the
 * trimmed text for toString. Ordering looks only at the numbers; the qualifier is used only by
 * getQualifier.
 */
package de.lanritro.x4.server.shared.project.beans;

import de.lanritro.integration.server.license.LicenseManagement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A version "major.minor.patch[-qualifier]", e.g. "7.2.1-beta". Text after a space is ignored.
 * Versions compare by their numbers; missing numbers count as 0 and the qualifier does not count.
 */
public class Version implements Comparable<Version> {

  private final String version;
  private final List<Integer> numbers = new ArrayList<>();
  private final String qualifier;

  public Version(String version) {
    this.version = version == null ? "" : version.trim();
    // Only the text before the first space is parsed: "7.2.1 build 5" parses as "7.2.1".
    String text = this.version.split(" ")[0];
    String qualifierText = "";
    int dash = text.indexOf('-');
    if (dash >= 0) {
      qualifierText = text.substring(dash + 1);
      // Everything after the first dash is the qualifier, even if it holds further dots or dashes.
      text = text.substring(0, dash);
    }
    String[] parts = text.split("\\.");
    int i = 0;
    // Parsing stops at the first part that is not all digits; a digit string beyond the int range
    // makes Integer.valueOf throw NumberFormatException.
    for (; i < parts.length && parts[i].matches("[0-9]+"); i++) {
      numbers.add(Integer.valueOf(parts[i]));
    }
    // "7.2.beta" gives the numbers 7 and 2 and the qualifier "beta"
    if (dash < 0 && i < parts.length) {
      qualifierText = String.join(".", Arrays.asList(parts).subList(i, parts.length));
    }
    this.qualifier = qualifierText;
  }

  /**
   * The version of this server, "version" in version.properties; "unavailable" without it.
   */
  public static Version getCurrentVersion() {
    return new Version(LicenseManagement.getServerVersion());
  }

  /**
   * "beta" for "7.2.1-beta"; "" without a qualifier.
   */
  public String getQualifier() {
    return qualifier;
  }

  @Override
  public int compareTo(Version other) {
    // The shorter list counts as padded with 0: "7.2" and "7.2.0" compare equal, and "7.10" sorts
    // above "7.9".
    int length = Math.max(numbers.size(), other.numbers.size());
    for (int i = 0; i < length; i++) {
      int a = i < numbers.size() ? numbers.get(i) : 0;
      int b = i < other.numbers.size() ? other.numbers.get(i) : 0;
      if (a != b) {
        return Integer.compare(a, b);
      }
    }
    return 0;
  }

  @Override
  public String toString() {
    return version;
  }
}
