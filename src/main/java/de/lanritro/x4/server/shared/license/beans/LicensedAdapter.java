/*
 * Plain bean naming one licensed adapter by name, code and version; since it has no setters, only
 * the three-argument constructor sets them.
 */
package de.lanritro.x4.server.shared.license.beans;

/**
 * An adapter the licence allows.
 */
public class LicensedAdapter {

  private String name;
  private String code;
  private String version;

  public LicensedAdapter() {
  }

  public LicensedAdapter(String name, String code, String version) {
    this.name = name;
    this.code = code;
    this.version = version;
  }

  public String getName() {
    return name;
  }

  public String getCode() {
    return code;
  }

  public String getVersion() {
    return version;
  }
}
