/*
 * Wraps an insertion-ordered map of named values of any type. Lookups return an Optional, setting
 * null removes an entry, and asMap gives ProjectDescription and other callers a read-only view.
 */
package de.lanritro.x4.server.shared.project.beans;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Named values of a project, e.g. "disableWebService" -> Boolean.TRUE. Values keep their type.
 */
public class ProjectProperties {

  private final Map<String, Object> properties = new LinkedHashMap<>();

  public ProjectProperties() {
  }

  public ProjectProperties(Map<String, Object> properties) {
    // The caller's map is copied, so later changes to it are not seen here.
    this.properties.putAll(properties);
  }

  public Optional<Object> getProperty(String key) {
    // Empty both for a missing key and for a null value that the constructor copied in.
    return Optional.ofNullable(properties.get(key));
  }

  /**
   * A null value removes the property.
   */
  public void setProperty(String key, Object value) {
    if (value == null) {
      properties.remove(key);
    } else {
      properties.put(key, value);
    }
  }

  public Map<String, Object> asMap() {
    // A view rather than a copy: it shows later setProperty changes but rejects writes.
    return Collections.unmodifiableMap(properties);
  }
}
