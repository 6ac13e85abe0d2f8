/*
 * Mutable result holder for one adapter run. Every setter goes through setStatus, which also marks
 * the status as set. A fresh Status reports OK (1) while hasBeenSet() stays false.
 */
package de.lanritro.integration.adapter.core;

/**
 * The status of one adapter execution, handed to the adapter in init. As everywhere in the engine, 1 or more means
 * success, 0 means no (more) data / timeout, and a negative value means an error.
 */
public class Status
{
  private static final int OK = 1;

  private static final int TIMEOUT_EXCEEDED = 0;

  private static final int ERROR = -1;

  private int status = OK;

  /** Whether the adapter set a status itself; AdapterFramework sets OK only when it did not. */
  private boolean set = false;

  public void setOk()
  {
    setStatus(OK);
  }

  public void setError()
  {
    setStatus(ERROR);
  }

  public void setTimeoutExceed()
  {
    setStatus(TIMEOUT_EXCEEDED);
  }

  public void setStatus(int status)
  {
    this.status = status;
    this.set = true;
  }

  public int getStatus()
  {
    return status;
  }

  public boolean isError()
  {
    // Only negative values count as errors: a timeout (0) is not an error, and neither is any
    // positive value such as 5.
    return status < 0;
  }

  public boolean hasBeenSet()
  {
    return set;
  }
}
