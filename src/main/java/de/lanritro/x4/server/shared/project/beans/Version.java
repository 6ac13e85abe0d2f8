package de.lanritro.x4.server.shared.project.beans;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A version "major.minor.patch[-qualifier]", e.g. "7.2.1-beta". Text after a space is ignored.
 * Versions compare by their numbers; missing numbers count as 0 and the qualifier does not count.
 */
public class Version implements Comparable<Version> {

  private static final Logger LOGGER = LoggerFactory.getLogger(Version.class);
  private static final String VERSION_RESOURCE = "/de/lanritro/integration/server/license/version.properties";

  private final String version;
  private final List<Integer> numbers = new ArrayList<>();
  private final String qualifier;

  public Version(String version) {
    this.version = version == null ? "" : version.trim();
    String text = this.version.split(" ")[0];
    String qualifierText = "";
    int dash = text.indexOf('-');
    if (dash >= 0) {
      qualifierText = text.substring(dash + 1);
      text = text.substring(0, dash);
    }
    String[] parts = text.split("\\.");
    int i = 0;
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
    String current = null;
    try (InputStream in = Version.class.getResourceAsStream(VERSION_RESOURCE)) {
      if (in != null) {
        Properties properties = new Properties();
        properties.load(in);
        current = properties.getProperty("version");
      }
    } catch (IOException e) {
      LOGGER.error("Could not read the server version.", e);
    }
    return new Version(current == null ? "unavailable" : current);
  }

  /**
   * "beta" for "7.2.1-beta"; "" without a qualifier.
   */
  public String getQualifier() {
    return qualifier;
  }

  @Override
  public int compareTo(Version other) {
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
