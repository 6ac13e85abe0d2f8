/*
 * Mutable, serializable holder of a single int status with a getter and a setter.
 */
package de.lanritro.integration.adapter.util.common;

import java.io.Serializable;

/**
 * Holds the status of an adapter run by AdapterConnector. Starts at 1 (success); adapters set -1 on failure and 0 when
 * there is no data (e.g. a receive timeout).
 */
public class StatusHolder implements Serializable
{
  private static final long serialVersionUID = 2620361848447326121L;

  private int status = 1;

  public int getStatus()
  {
    return status;
  }

  /**
   * Any int is accepted; the values 1, 0 and -1 are kept only by convention.
   */
  public void setStatus(final int status)
  {
    this.status = status;
  }
}
