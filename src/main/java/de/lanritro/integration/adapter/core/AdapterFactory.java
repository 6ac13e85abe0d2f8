/*
 * Creates an adapter by loading the named class through its no-argument constructor, turning any
 * failure, Errors included, into InstantiationException.
 */
package de.lanritro.integration.adapter.core;

public class AdapterFactory
{

  protected static Adapter createAdapter(String adapterName)
      throws InstantiationException
  {
    try
    {
      return (Adapter) Class.forName(adapterName).newInstance();
    }
    catch (Throwable ex)
    {
      throw new InstantiationException(
          "Unable to instantiate adapter [" + adapterName + "].", ex);
    }
  }
}
