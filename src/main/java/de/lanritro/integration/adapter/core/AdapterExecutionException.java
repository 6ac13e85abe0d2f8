/*
 * Adapter exception that also carries an int end status for the action. Both constructors pass the
 * message through without a reason code. For example, ("not found", -1) gives the message "not
 * found" and getStatus() returns -1.
 */
package de.lanritro.integration.adapter.core;

/**
 * Thrown by an adapter operation to end the action with the given status and an error document
 * <code>&lt;Error&gt;message&lt;/Error&gt;</code> instead of failing the framework call (see ActionExecutor).
 */
public class AdapterExecutionException extends AdapterException
{
  private static final long serialVersionUID = -5080524128958471365L;

  /** The status the action ends with, e.g. -1 for an error. */
  private final int status;

  public AdapterExecutionException(String msg, int status)
  {
    super(msg);
    this.status = status;
  }

  public AdapterExecutionException(String msg, int status, Exception cause)
  {
    super(msg, cause);
    this.status = status;
  }

  public int getStatus()
  {
    return status;
  }
}
