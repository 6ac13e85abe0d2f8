package de.lanritro.integration.adapter.util.admanutils;

import de.lanritro.integration.util.x4documents.X4Document;

import java.util.Map;

/**
 * Static helpers only; the private constructor below keeps it from being instantiated.
 */
public class DocumentUtil
{
  /**
   * Instances of this class are not allowed
   */
  private DocumentUtil()
  {
    // there are only static methods in this class
    // you should not create a instance
  }

  /**
   * Reads input document from X4XRoute.
   * 
   * If input was not set, input document in <code>params</code> is not defined.
   * 
   * @param params
   * @return input document or <code>null</code>
   */
  public static X4Document getInputDocument(Map<?, ?> params)
  {
    // A missing "input" entry gives null; any other value type throws ClassCastException.
    return (X4Document) params.get("input");
  }
}
