/*
 * Rebuilds an array from SAX events: each top-level element named by Constants.ELEMENT becomes one
 * entry. An entry is read as text converted to the component class when that class is a simple
 * data type. Otherwise it is built as a bean by a fresh BeanDeserializator that receives every
 * event nested inside the entry. Entries are collected in order, and getObject copies them into a
 * new array of the component class. The level field tracks element depth, so only entry boundaries
 * are handled here and everything deeper is passed on.
 */
package de.lanritro.integration.util.sax.deserializationfw;

import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.util.XML10Support;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * This class provides deserialization of arrays
 **/
public class ArrayDeserializator implements Deserializator
{
  private final List<Object> elements = new ArrayList<Object>();
  private final StringBuffer value = new StringBuffer();
  private boolean buffering = false;
  private Class<?> cl = null;
  private String className = null;
  private Deserializator deser;
  private boolean indeseralization = false;
  private boolean isSimpleType = false;
  /**
   * Depth below the array element: 1 for an entry, 2 and more for its contents; every startElement
   * raises it and every endElement lowers it.
   */
  private int level = 0;

  public ArrayDeserializator(String className) throws ClassNotFoundException
  {
    cl = Class.forName(className);
    this.className = className;
    // Decided once here, this selects text conversion or bean building for every entry of the
    // array.
    isSimpleType = TypeUtils.isSimpleDataType(cl);
  }

  public void startDocument()
  {

  }

  public void endDocument()
  {

  }

  public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
  {
    level++;
    buffering = true;
    if(level == 1 && localName.equalsIgnoreCase(Constants.ELEMENT))
    {
      try
      {
        if(!isSimpleType)
        {
          // Possible specified inner deserializator
          if(atts.getValue(Constants.CLASS) != null
              && atts.getValue(Constants.CLASS).trim().length() > 0)
          {
            // The class attribute may name a subtype; requireType refuses any class not assignable
            // to the component class before it is instantiated.
            BeanDeserializator.requireType(cl, atts.getValue(Constants.CLASS));
            deser = new BeanDeserializator(atts.getValue(Constants.CLASS));
          }
          // Otherwise by default array type
          else
          {
            deser = new BeanDeserializator(className);
          }
          indeseralization = true;
        }
        else
        {
          buffering = true;
          // Clears text left from the previous entry, so each entry converts only its own
          // characters.
          value.delete(0, value.length());
        }
      }
      catch(Exception e)
      {
        LogHelper.generalError(e);
        throw new SAXException(e);
      }
    }
    // Deserialize inner element
    else if(indeseralization)
    {
      // Depths below an entry go to the entry's deserializator, which therefore sees the entry's
      // children as its own level 1.
      deser.startElement(namespaceURI, localName, qName, atts);
    }
  }

  public void endElement(String namespaceURI, String localName, String qName) throws SAXException
  {
    if(level == 1 && localName.equalsIgnoreCase(Constants.ELEMENT))
    {
      // End of deserialization of inner element
      try
      {
        if(!isSimpleType)
        {
          elements.add(deser.getObject());
          indeseralization = false;
        }
        else
        {
          // Conversion happens at the closing tag, after every character chunk of the entry has
          // been appended to value.
          elements.add(TypeUtils.getValueforType(cl, value.toString()));
          buffering = false;
        }
      }
      catch(Exception e)
      {
        LogHelper.generalError(e);
        throw new SAXException(e);
      }
    }
    else if(indeseralization)
    {
      deser.endElement(namespaceURI, localName, qName);
    }
    level--;
  }

  public void characters(char[] ch, int start, int length) throws SAXException
  {
    // Filter characters that are not valid in XML
    ch = XML10Support.filterToValidXmlChars(ch);
    if(indeseralization)
    {
      deser.characters(ch, start, length);
    }
    if(buffering)
    {
      value.append(ch, start, length);
    }
  }

  public void setDocumentLocator(Locator locator)
  {
  }

  public void startPrefixMapping(String prefix, String uri)
  {
  }

  public void endPrefixMapping(String prefix)
  {
  }

  public void ignorableWhitespace(char[] ch, int start, int length)
  {
  }

  public void processingInstruction(String target, String data)
  {
  }

  public void skippedEntity(String name)
  {
  }


  public Object getObject()
  {
    // Array.newInstance gives an array of the component class; for example, three collected
    // entries and String give a String[3], and zero entries give an empty array, not null.
    Object array = java.lang.reflect.Array.newInstance(cl, elements.size());
    Iterator<Object> it = elements.iterator();
    int i = 0;
    while(it.hasNext())
    {
      Object o = it.next();
      java.lang.reflect.Array.set(array, i++, o);
    }
    return array;
  }
}
