package de.lanritro.integration.adapter.core;

/**
 * Signals an invalid adapter configuration, identified by a reason code.
 */
public class AdapterConfigurationException
    extends AdapterException
{

  /** Serial version UID */
  private static final long serialVersionUID = 5744267756362306694L;

  /**
   * Instantiates a new adapter configuration exception.
   * 
   * @param reasonCode the reason code
   * @param msg the msg
   */
  public AdapterConfigurationException(int reasonCode, String msg)
  {
    super(reasonCode, msg);
  }

}
