/*
 * Checked exception thrown by Adapter methods. The cause-wrapping constructor builds its message
 * from the cause's class and message.
 */
package de.lanritro.integration.adapter.util.common;

public class AdapterException extends Exception
{

  private static final long serialVersionUID = 8200389183787712969L;

  /**
   * @param msg
   *          (String)
   */
  public AdapterException(String msg)
  {
    super(msg);
  }

  /**
   * @param cause
   *          (Exception)
   */
  public AdapterException(Exception cause)
  {
    // Example: an IOException with message "x" gives "Exception: class java.io.IOException
    // message: x".
    super("Exception: " + cause.getClass().toString() + " message: " + cause.getMessage(), cause);
  }
}
