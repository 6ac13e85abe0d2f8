/*
 * Runs one adapter operation per execute call. The adapter is created by reflection from the class
 * given to setAdapterClass. The "action" parameter picks the connect mode, and then receive,
 * browse or send is called. Disconnect runs in the finally block. Each failure is logged and
 * returned as an X4Document holding the error text, and in most cases status is set to -1. The
 * StatusHolder is shared across calls and is read back through getStatus. If no adapter class was
 * set, newInstance throws, and execute returns an error document.
 */
package de.lanritro.integration.adapter.util.common;

import de.lanritro.integration.adapter.XrouteInterface;
import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdapterConnector implements XrouteInterface, Serializable
{

  private static final long serialVersionUID = -1915924493356133269L;

  private static final Logger LOGGER = LoggerFactory.getLogger(AdapterConnector.class);

  /**
   * Instantiated through its no-argument constructor on every execute call.
   */
  private Class<? extends Adapter> adapterClass;

  /**
   * Passed to connect, send, receive and browse. A value of -1 marks failure, and getStatus
   * returns whatever value is current.
   */
  private final StatusHolder status = new StatusHolder();

  /**
   * Holds the adapter from the latest execute call so the finally block can disconnect it.
   */
  private Adapter adapter = null;

  protected void setAdapterClass(Class<? extends Adapter> adapterClass)
  {
    this.adapterClass = adapterClass;
  }

  @Override
  public void init()
  {
  }

  public boolean Activate()
  {
    return true;
  }

  public boolean Passivate()
  {
    return true;
  }

  /**
   * Create and execute the used adapter.
   */
  @SuppressWarnings("unchecked")
  @Override
  public X4Document execute(Map<String, Object> parameters)
  {
    // Read before it is removed. The value can be a single X4Document, or a List whose first
    // element is sent.
    Object obj = parameters.get("input");
    // Removed before connect, so the adapter never sees the input.
    parameters.remove("input");

    // Verbindung über Action wählen
    String action = (String) parameters.get("action");

    // A missing or blank action returns before any adapter is created, so the finally block below
    // is never reached.
    if (action == null || action.trim().isEmpty())
    {
      LOGGER.warn("Unsupported operation.");
      status.setStatus(-1);
      return X4DocumentFactory.createX4Document("Unsupported operation.", "UTF-8", null);
    }

    // Any failure to instantiate is turned into an error document with status -1. This includes an
    // abstract class, a missing no-argument constructor or a null class.
    try
    {
      // Adapter erzeugen
      adapter = adapterClass.newInstance();
    }
    catch (Exception e)
    {
      LogHelper.generalError(e);
      status.setStatus(-1);
      return X4DocumentFactory.createX4Document(e.toString(), "UTF-8", null);
    }

    LOGGER.debug("Adapter: " + adapter + "\nAction: " + action);

    try
    {
      // Matching here is case-sensitive. "send" connects with SEND, "receive" with RECEIVE and
      // "list" with BROWSE. Any other text connects nothing.
      if (action.equals("send")) adapter.connect(Action.SEND, parameters, status);
      if (action.equals("receive")) adapter.connect(Action.RECEIVE, parameters, status);
      if (action.equals("list")) adapter.connect(Action.BROWSE, parameters, status);

      // An adapter can report a failed connection by setting status to -1 rather than throwing.
      if (status.getStatus() == -1) return X4DocumentFactory.createX4Document("Connection failed.", "UTF-8", null);

      if (action.equalsIgnoreCase("receive")) return adapter.receive(status);
      if (action.equalsIgnoreCase("list")) return adapter.browse(status);

      if (action.equalsIgnoreCase("send"))
      {
        // Only element 0 is sent. An empty list makes get(0) throw, and the catch below turns that
        // into an error document.
        if (obj instanceof List<?>)
        {
          List<X4Document> list = (List<X4Document>) obj;
          X4Document doc = list.get(0);
          return adapter.send(doc, status);
        }

        if (obj instanceof X4Document)
        {
          X4Document doc = (X4Document) obj;
          return adapter.send(doc, status);
        }

        // Reached when the input is neither a List nor an X4Document, including null. The catch
        // block converts this into an error document.
        throw new Exception("Send without input");
      }
    }
    catch (Exception e)
    {
      LogHelper.generalError(e);
      status.setStatus(-1);
      return X4DocumentFactory.createX4Document(e.toString(), "UTF-8", null);
    }
    finally
    {
      // on all return pathes: disconnect
      try
      {
        // If disconnect throws, the return in this finally block replaces any document returned
        // from the try or catch block.
        if (adapter != null) adapter.disconnect();
      }
      catch (AdapterException e)
      {
        LogHelper.generalError(e);
        return X4DocumentFactory.createX4Document(e.toString(), "UTF-8", null);
      }
    }

    // reached for actions other than send, receive and list
    LOGGER.debug("execute leave");
    return null;
  }

  @Override
  public int getStatus()
  {
    return status.getStatus();
  }
}
