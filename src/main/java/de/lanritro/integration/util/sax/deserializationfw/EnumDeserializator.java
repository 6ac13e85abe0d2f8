/*
 * Turns element text into a constant of the named enum type by reading the declared static field
 * whose name equals the collected text. endElement resolves and caches the constant and clears the
 * buffer. getObject returns the cached constant, or resolves it from the buffer if no end tag was
 * seen. Under BeanDeserializator the property's own end tag is not forwarded here, so the lookup
 * in getObject is the one that runs there.
 */
package de.lanritro.integration.util.sax.deserializationfw;

import de.lanritro.integration.logging.LogHelper;

import java.lang.reflect.Field;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
  * This class provides deserialization of enum types
  **/
public class EnumDeserializator implements Deserializator
{

  /**
   * Accumulates raw, untrimmed text, so surrounding whitespace becomes part of the field name that
   * is looked up.
   */
  private final StringBuffer buff = new StringBuffer();
  private String className = null;
  private Object enumObj;

  public EnumDeserializator(String className)
  {
    this.className = className;
    // A null name fails here at construction rather than later at lookup.
    if(className == null)
      throw new NullPointerException("className is null");
  }

  public Object getObject()
  {
    if(enumObj != null)
      return enumObj;
    try
    {
      Class<?> cl = Class.forName(className);
      // Example: collected text RED looks up the field RED, while RED followed by a newline finds
      // no field.
      Field f = cl.getDeclaredField(buff.toString());
      enumObj = f.get(cl);
    }
    catch(NoSuchFieldException e)
    {
      // Lookup failures are only logged here, so the caller receives null instead of an exception.
      LogHelper.generalError(e);
    }
    catch(ClassNotFoundException e)
    {
      LogHelper.generalError(e);
    }
    catch(IllegalAccessException e)
    {
      LogHelper.generalError(e);
    }
    return enumObj;
  }

  /*
   * (non-Javadoc)
   *
   * @see org.xml.sax.ContentHandler#endDocument()
   */
  public void endDocument() throws SAXException
  {

  }

  /*
   * (non-Javadoc)
   *
   * @see org.xml.sax.ContentHandler#startDocument()
   */
  public void startDocument() throws SAXException
  {

  }

  /*
   * (non-Javadoc)
   *
   * @see org.xml.sax.ContentHandler#characters(char[], int, int)
   */
  public void characters(char[] ch, int start, int length) throws SAXException
  {
    buff.append(ch, start, length);
  }

  /*
   * (non-Javadoc)
   *
   * @see org.xml.sax.ContentHandler#ignorableWhitespace(char[], int, int)
   */
  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
  {

  }

  /*
   * (non-Javadoc)
   *
   * @see org.xml.sax.ContentHandler#endPrefixMapping(java.lang.String)
   */
  public void endPrefixMapping(String prefix) throws SAXException
  {

  }

  /*
   * (non-Javadoc)
   *
   * @see org.xml.sax.ContentHandler#skippedEntity(java.lang.String)
   */
  public void skippedEntity(String name) throws SAXException
  {

  }

  /*
   * (non-Javadoc)
   *
   * @see org.xml.sax.ContentHandler#setDocumentLocator(org.xml.sax.Locator)
   */
  public void setDocumentLocator(Locator locator)
  {

  }

  /*
   * (non-Javadoc)
   *
   * @see org.xml.sax.ContentHandler#processingInstruction(java.lang.String,
   * java.lang.String)
   */
  public void processingInstruction(String target, String data) throws SAXException
  {

  }

  /*
   * (non-Javadoc)
   *
   * @see org.xml.sax.ContentHandler#startPrefixMapping(java.lang.String,
   * java.lang.String)
   */
  public void startPrefixMapping(String prefix, String uri) throws SAXException
  {

  }

  /*
   * (non-Javadoc)
   *
   * @see org.xml.sax.ContentHandler#endElement(java.lang.String,
   * java.lang.String, java.lang.String)
   */
  public void endElement(String namespaceURI, String localName, String qName) throws SAXException
  {
    try
    {
      // Unlike getObject, a failure here aborts parsing with a SAXException.
      enumObj = Class.forName(className).getDeclaredField(buff.toString()).get(null);
    }
    catch(NoSuchFieldException e)
    {
      LogHelper.generalError(e);
      throw new SAXException(e);
    }
    catch(IllegalAccessException e)
    {
      LogHelper.generalError(e);
      throw new SAXException(e);
    }
    catch(ClassNotFoundException e)
    {
      LogHelper.generalError(e);
      throw new SAXException(e);
    }
    // Cleared so a later element starts with empty text; the resolved constant stays cached for
    // getObject.
    buff.delete(0, buff.length());
  }

  /*
   * (non-Javadoc)
   *
   * @see org.xml.sax.ContentHandler#startElement(java.lang.String,
   * java.lang.String, java.lang.String, org.xml.sax.Attributes)
   */
  public void startElement(String nsuri, String localName, String qName, Attributes atts) throws SAXException
  {

  }

}
