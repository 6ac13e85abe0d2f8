/*
 * Holds the terms of one licence together with the current number of processes. There are no
 * setters, so the full constructor is the only way to fill it; the getters return the stored Date
 * objects themselves, not copies.
 */
package de.lanritro.x4.server.shared.license.beans;

import java.util.Date;
import java.util.UUID;

/**
 * The terms of the installed licence and the number of processes in use.
 */
public class LicenseDetail {

  private UUID id;
  private Date createdOn;
  private Date validUntil;
  private Date supportUntil;
  private Date updateUntil;
  private String serverVersion;
  /**
   * A plain long, so it cannot be absent; the empty constructor leaves it at 0.
   */
  private long processCountLimit;
  private String adkKey;
  private String type;
  private long processesInUse;

  /**
   * Leaves every reference null and both counts 0.
   */
  public LicenseDetail() {
  }

  /**
   * Takes the ten values in field order; the Dates are stored as given, not copied.
   */
  public LicenseDetail(UUID id, Date createdOn, Date validUntil, Date supportUntil, Date updateUntil, String serverVersion,
    long processCountLimit, String adkKey, String type, long processesInUse) {
    this.id = id;
    this.createdOn = createdOn;
    this.validUntil = validUntil;
    this.supportUntil = supportUntil;
    this.updateUntil = updateUntil;
    this.serverVersion = serverVersion;
    this.processCountLimit = processCountLimit;
    this.adkKey = adkKey;
    this.type = type;
    this.processesInUse = processesInUse;
  }

  public UUID getId() {
    return id;
  }

  public Date getCreatedOn() {
    return createdOn;
  }

  public Date getValidUntil() {
    return validUntil;
  }

  public Date getSupportUntil() {
    return supportUntil;
  }

  public Date getUpdateUntil() {
    return updateUntil;
  }

  public String getServerVersion() {
    return serverVersion;
  }

  public long getProcessCountLimit() {
    return processCountLimit;
  }

  public String getAdkKey() {
    return adkKey;
  }

  public String getType() {
    return type;
  }

  public long getProcessesInUse() {
    return processesInUse;
  }
}
