package de.lanritro.integration.adapter.util.common;

import de.lanritro.integration.util.x4documents.X4Document;

/**
 * A X4Document holder can be used to transfer an Document by reference
 * instead of as a return value.
 */
public class X4DocumentHolder
{

  /**
   * Starts as null, so getDocument returns null until setDocument has been called.
   */
  private X4Document doc = null;

  /**
   * @return <b>X4Document</b> - the held document.
   */
  public X4Document getDocument()
  {
    return doc;
  }

  /**
   * @param document
   *          (X4Document)
   */
  public void setDocument(X4Document document)
  {
    this.doc = document;
  }

}
