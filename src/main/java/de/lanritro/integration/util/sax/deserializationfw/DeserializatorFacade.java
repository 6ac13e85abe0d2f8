/*
 * Deserializes a document from a single parse. The input is buffered in a SaxBuffer, replayed once
 * to find the class name, and replayed again into the matching deserializator with the root
 * element hidden. The class comes from the first element in document order that carries a class
 * attribute.
 */
package de.lanritro.integration.util.sax.deserializationfw;

import de.lanritro.integration.util.X4XMLReaderFactory;
import de.lanritro.integration.util.sax.ContentHandlerDecoratorBase;
import de.lanritro.integration.util.sax.SaxBuffer;

import java.io.IOException;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class DeserializatorFacade
{
  /**
   * Records that class attribute and throws to end the replay early; deserialize catches and
   * ignores the exception.
   */
  private static class ClassDetect extends DefaultHandler
  {   
    private static final Logger LOGGER = LoggerFactory.getLogger(ClassDetect.class);
    private String className;

    @Override
    public void startElement(String nsURI, String localName, String qName, Attributes atts) throws SAXException
    {
      if(atts.getValue(Constants.CLASS) != null)
      {
        className = atts.getValue(Constants.CLASS);
        LOGGER.debug(className);
        // break parsing
        throw new RuntimeException("stop");
      }
    }

    public String getClassName()
    {
      return className;
    }
  }

  /**
   * Hides the outermost element so the deserializator sees the root's children at level 1.
   * Example: the root's start arrives at depth 0 and is dropped, and a child's start arrives at
   * depth 1 and is forwarded.
   */
  private static class RootElementFilter extends ContentHandlerDecoratorBase
  {

    private final Stack<Object> stack = new Stack<Object>();

    public RootElementFilter(ContentHandler chandler)
    {
      super(chandler);
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException
    {
      stack.pop();
      if(stack.size() != 0)
      {
        getContentHandler().endElement(namespaceURI, localName, qName);
      }
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
    {
      if(stack.size() != 0)
      {
        getContentHandler().startElement(namespaceURI, localName, qName, atts);
      }
      stack.push(new Object());
    }

  }

  public static Object deserialize(InputSource source) throws IOException, SAXException, ClassNotFoundException, InstantiationException, IllegalAccessException
  {
    XMLReader reader = X4XMLReaderFactory.createXMLReader();
    SaxBuffer sxBuffer = new SaxBuffer();
    reader.setContentHandler(sxBuffer);
    reader.parse(source);

    String className = null;
    ClassDetect classDetect = new ClassDetect();
    try
    {
      sxBuffer.toSAX(classDetect);
    }
    catch(Exception e)
    {
      // ignore
    }
    className = classDetect.getClassName();
    if(className == null)
    {
      // Without a class attribute anywhere, nothing can be built.
      throw new NullPointerException("Unable to identify the class");
    }

    // A null collection type leaves the choice to the class name alone, so the top level is never
    // an enum or an attribute-selected array.
    Deserializator deser = DeserializatorFactory.create(className, null);
    sxBuffer.toSAX(new RootElementFilter(deser));
    return deser.getObject();
  }

}
