/*
 * Adapter-side failure type. Because it extends AdapterFrameworkException, code that catches the
 * framework type also catches it. The reason-code constructors put the code into the message text,
 * for example "(12) msg".
 */
package de.lanritro.integration.adapter.core;

/**
 * Thrown by adapters (init, cleanup, operations) and by the framework when an adapter fails. Same constructors as the
 * older util.helpers.AdapterException; the wrapped exception is kept as the cause.
 */
public class AdapterException extends AdapterFrameworkException
{
  private static final long serialVersionUID = 7799306657265722382L;

  public AdapterException(String msg)
  {
    super(msg);
  }

  public AdapterException(String msg, Exception e)
  {
    super(msg, e);
  }

  public AdapterException(int reasonCode, String msg)
  {
    super(reasonCode, msg);
  }

  public AdapterException(int reasonCode, String msg, Exception e)
  {
    super(reasonCode, msg, e);
  }
}
