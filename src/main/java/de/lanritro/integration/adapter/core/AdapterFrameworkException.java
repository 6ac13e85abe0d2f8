/*
 * Checked base exception of the adapter framework. A reason code is kept only inside the message
 * text; it has no field or getter, so it cannot be read back as a number.
 */
package de.lanritro.integration.adapter.core;

/**
 * Signals that the adapter framework could not instantiate, configure or execute an adapter. A reason code, when given, is
 * folded into the message: code 200 with "unable to execute action x." gives "(200) unable to execute action x.".
 */
public class AdapterFrameworkException extends Exception
{
  private static final long serialVersionUID = -3398518251311386407L;

  public AdapterFrameworkException(String msg)
  {
    super(msg);
  }

  public AdapterFrameworkException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  public AdapterFrameworkException(int reasonCode, String msg)
  {
    // Any int is accepted, including negative values: code -5 with message "x" gives "(-5) x".
    super("(" + reasonCode + ") " + msg);
  }

  public AdapterFrameworkException(int reasonCode, String msg, Exception cause)
  {
    super("(" + reasonCode + ") " + msg, cause);
  }
}
