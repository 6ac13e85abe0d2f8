/*
 * Checked exception with no extra state. Its four constructors pass the message and cause
 * unchanged to Exception.
 */
package de.lanritro.integration.adapter.util.descriptor;

public class DescriptorValidationException extends Exception
{

  private static final long serialVersionUID = -3456972930067464873L;

  public DescriptorValidationException()
  {
    super();
  }

  /**
   * @param message
   *          (String)
   */
  public DescriptorValidationException(String message)
  {
    super(message);
  }

  /**
   * @param cause
   *          (Throwable)
   */
  public DescriptorValidationException(Throwable cause)
  {
    // Exception(Throwable) sets the message to the cause's toString, or to null when the cause is
    // null.
    super(cause);
  }

  /**
   * @param message
   *          (String)
   * @param cause
   *          (Throwable)
   */
  public DescriptorValidationException(String message, Throwable cause)
  {
    super(message, cause);
  }

}
