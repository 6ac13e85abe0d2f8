package de.lanritro.integration.adapter.util.common;

import de.lanritro.integration.util.x4documents.X4Document;

import java.util.Map;

/**
 * Interface for all adapters that are used by AdapterConnector.
 */
public interface Adapter
{
  /**
   * The connect. Connect to the Adapter respect the Action.
   * 
   * @param action
   *          (Action)
   * @param params
   *          (Map)
   * @param status
   *          (StatusHolder)
   * @throws AdapterException
   */
  public void connect(final Action action, final Map<String, Object> params, final StatusHolder status)
      throws AdapterException;

  /**
   * The send. Send a document. The beforehand established connection is redeemed. The given StatusHolder is used for
   * error conditions.
   * 
   * @param doc
   *          (X4Document)
   * @param status
   *          (StatusHolder)
   * @return X4Document
   * @throws AdapterException
   */
  public X4Document send(final X4Document doc, final StatusHolder status) throws AdapterException;

  /**
   * The receive. Receive a document. The beforehand established connection is reamed. The given StatusHolder is used
   * for error conditions.
   * 
   * @param status
   *          (StatusHolder)
   * @return X4Document
   * @throws AdapterException
   */
  public X4Document receive(final StatusHolder status) throws AdapterException;

  /**
   * The browse. Only lists all available files. The beforehand established connection is redeemed. The given
   * StatusHolder is used for error conditions.
   * 
   * @param status
   *          (StatusHolder)
   * @return X4Document
   * @throws AdapterException
   */
  public X4Document browse(final StatusHolder status) throws AdapterException;

  /**
   * The disconnect. Disconnect from the Adapter respect the Action.
   * 
   * @throws AdapterException
   */
  public void disconnect() throws AdapterException;
}
