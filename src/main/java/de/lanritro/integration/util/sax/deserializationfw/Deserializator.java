/*
 * A SAX content handler whose getObject returns the built object.
 */
package de.lanritro.integration.util.sax.deserializationfw;

import org.xml.sax.ContentHandler;

public interface Deserializator extends ContentHandler
{
  Object getObject();
}
