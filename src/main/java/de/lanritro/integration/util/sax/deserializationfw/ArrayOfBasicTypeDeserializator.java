/*
 * SAX handler that builds an array from the child elements of an array element. startElement
 * clears the text buffer, characters appends to it, and endElement converts the buffered text to
 * the component type through TypeUtils and adds the result to elements. getObject assembles the
 * typed array afterwards. A byte array is instead decoded as Base64 from the whole buffered text.
 */
package de.lanritro.integration.util.sax.deserializationfw;

import de.lanritro.integration.logging.LogHelper;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.ClassUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class provides deserialization of arrays of simple data types named like int[] or
 * java.lang.String[]: each inner element holds one value. A byte[] is instead the Base64 text of
 * the array element itself, as BeanSerializator writes it.
 **/
public class ArrayOfBasicTypeDeserializator extends DefaultHandler implements Deserializator
{
  private final List<Object> elements = new ArrayList<Object>();
  private final StringBuffer value = new StringBuffer();
  private Class<?> cl = null;

  public ArrayOfBasicTypeDeserializator(String className) throws ClassNotFoundException
  {
    // Holds the component type, e.g. "int[]" gives int.class. A name that is not an array type
    // gives null.
    cl = ClassUtils.getClass(className).getComponentType();
  }

  public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
  {
    // Clearing here means value holds only the text since the latest start tag.
    value.delete(0, value.length());
  }

  public void endElement(String namespaceURI, String localName, String qName) throws SAXException
  {
    try
    {
      // A conversion failure is logged and rethrown as SAXException, which ends the parse.
      elements.add(TypeUtils.getValueforType(cl, value.toString()));
    }
    catch(Exception e)
    {
      LogHelper.generalError(e);
      throw new SAXException(e);
    }
  }

  public void characters(char[] ch, int start, int length)
  {
    value.append(ch, start, length);
  }

  public Object getObject()
  {
    // For byte the collected elements are ignored, and only the buffered text is decoded.
    if(cl == byte.class)
      return Base64.decodeBase64(value.toString());
    Object array = Array.newInstance(cl, elements.size());
    // Array.set unwraps boxed values for primitive component types, e.g. an Integer stored into an
    // int[].
    for(int i = 0; i < elements.size(); i++)
      Array.set(array, i, elements.get(i));
    return array;
  }
}
