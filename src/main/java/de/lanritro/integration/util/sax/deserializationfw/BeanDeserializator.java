/*
 * Builds one bean from SAX events, creating the instance with its no-argument constructor. Each
 * top-level child element sets one property through a public one-argument setter whose name
 * matches "set" plus the element name, ignoring case. A child without a class attribute has its
 * text buffered and, where the setter takes a simple data type, converted by TypeUtils. A child
 * with a class attribute is handed, together with all its nested events, to a deserializator from
 * DeserializatorFactory, whose result is then passed to the setter. The stack holds only the bean;
 * it is popped and pushed back around each setter call, and getObject hands it out.
 */
package de.lanritro.integration.util.sax.deserializationfw;

import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.util.XML10Support;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Stack;

import org.apache.commons.lang3.ClassUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * This class provides deserialization of beans
 **/
public class BeanDeserializator implements Deserializator
{
  private static final Logger LOGGER = LoggerFactory.getLogger(BeanDeserializator.class);
  
  private final Stack<Object> stack = new Stack<Object>();
  /**
   * Depth of the current element below the bean's own element; level 1 marks a property element.
   */
  private int level = 0;
  private final StringBuffer value = new StringBuffer();
  private boolean buffering = false;
  private boolean indeserialization = false;
  private Deserializator deser = null;

  public BeanDeserializator(String className) throws ClassNotFoundException, InstantiationException, IllegalAccessException
  {
    // Class.newInstance needs an accessible no-argument constructor; the bean stays the only entry
    // of the stack.
    stack.push(Class.forName(className).newInstance());
  }

  public void startDocument() throws SAXException
  {
  }

  public void endDocument() throws SAXException
  {
  }

  public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
  {
    level++;
    if(level == 1)
    {
      // Start of deserialization of inner element,
      // Create a new deserializator <inner> and pass the object
      if(atts.getValue(Constants.CLASS) != null)
      {
        indeserialization = true;
        try
        {
          // setter returns null when no matching method exists, and requireType then refuses the
          // named class because the type is null.
          Method setter = setter(stack.peek(), "set" + localName);
          requireType(setter == null ? null : setter.getParameterTypes()[0], atts.getValue(Constants.CLASS));
          // The collection attribute, null when absent, goes to the factory together with the
          // class name.
          deser = DeserializatorFactory.create(atts.getValue(Constants.CLASS), atts.getValue(Constants.COLLECTION));
        }
        catch(Exception e)
        {
          LogHelper.generalError(e);
          throw new SAXException(e);
        }
      }
      else
      {
        // Simple data type
        buffering = true;
      }
    }
    // Deserialization of the inner element in progress
    else if(indeserialization)
    {
      // Deeper events belong to the nested deserializator, whose level 1 is this child's first
      // child.
      deser.startElement(namespaceURI, localName, qName, atts);
    }
  }

  public void endElement(String nameSpace, String localName, String qName) throws SAXException
  {
    if(indeserialization)
    {
      if(level == 1)
      {
        // End of deserialization of inner element
        Object o = stack.pop();
        indeserialization = false;
        try
        {
        	LOGGER.debug("::::::set" + localName);
          // Only the child's closing tag completes the nested object, so getObject is called here
          // and not earlier.
          setProperty(o, "set" + localName, deser.getObject());
          LOGGER.debug("\tset" + localName);
        }
        catch(Exception e)
        {
          LogHelper.generalError(e);
          throw new SAXException(e);
        }
        stack.push(o);
      }
      else
      {
        deser.endElement(nameSpace, localName, qName);
      }
      // Depth is lowered here for every closing tag inside a nested child, because the early
      // return skips the lowering further down.
      level--;
      return;
    }
    if(level == 1)
    {
      buffering = false;
      try
      {
        Object o = stack.pop();
        // Example: a closing age element with text 42 calls the setter matching setage, and the
        // text is converted by TypeUtils when the parameter is a simple data type.
        setProperty(o, "set" + localName, value.toString());
        stack.push(o);
      }
      catch(Exception e)
      {
        LogHelper.generalError(e);
        throw new SAXException(e);
      }
      // Clearing after the call keeps each property's text separate from the next one.
      value.delete(0, value.length());
      level--;
      indeserialization = false;
    }
  }

  public void characters(char[] ch, int start, int length) throws SAXException
  {
    // Filter characters that are not valid in XML
    ch = XML10Support.filterToValidXmlChars(ch);
    if(indeserialization)
    {
      deser.characters(ch, start, length);
    }
    else if(buffering)
    {
      value.append(ch, start, length);
    }
  }

  public void setDocumentLocator(Locator locator)
  {
  }

  public void startPrefixMapping(String prefix, String uri) throws SAXException
  {
  }

  public void endPrefixMapping(String prefix) throws SAXException
  {
  }

  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
  {
  }

  public void processingInstruction(String target, String data) throws SAXException
  {
  }

  public void skippedEntity(String name) throws SAXException
  {
  }

  private void setProperty(Object obj, String methodName, Object param) throws NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException, NoSimpleDataTypeException
  {

    Class<?>[] paramTypes = new Class[1];
    paramTypes[0] = param.getClass();

    // Without a matching setter the value is dropped and no exception is thrown.
    Method element = setter(obj, methodName);
    if(element != null)
    {
      Class<?> cl = element.getParameterTypes()[0];
      Object[] params = new Object[1];

      if(TypeUtils.isSimpleDataType(cl))
      {
        // A simple-typed parameter expects param to be the buffered String; any other parameter
        // takes the object exactly as built.
        params[0] = TypeUtils.getValueforType(cl, (String) param);
      }
      else
      {
        params[0] = param;
      }
      element.invoke(obj, params);
    }
  }

  /**
   * The setter that setProperty calls for methodName, or null without one.
   */
  private static Method setter(Object obj, String methodName)
  {
    Class<?> objClass = obj.getClass();
    Method[] ms = objClass.getMethods();
    for(Method element : ms)
    {
      int modifier = element.getModifiers();
      // getMethods lists public methods, inherited ones included; the first one-argument match is
      // returned, and case is ignored, so "setname" finds setName.
      if(element.getName().equalsIgnoreCase(methodName) && Modifier.isPublic(modifier) && !Modifier.isStatic(modifier) && !Modifier.isAbstract(modifier) && !Modifier.isNative(modifier) && element.getParameterTypes().length == 1)
      {
        return element;
      }
    }
    return null;
  }

  /**
   * A class named in the document is only loaded and built where it fits the type that takes it,
   * an array type taking its elements; other classes are refused before they are initialised.
   */
  static void requireType(Class<?> type, String className) throws ClassNotFoundException, SAXException
  {
    // Passing false loads the class without running its static initialisers.
    Class<?> named = ClassUtils.getClass(BeanDeserializator.class.getClassLoader(), className, false);
    // Example: for a setter taking Number[] and the name java.lang.Integer, the component type
    // Number is compared and accepts it; for a String parameter the same name is refused.
    if(type == null || !(type.isArray() && !named.isArray() ? type.getComponentType() : type).isAssignableFrom(named))
    {
      throw new SAXException("Class " + className + " does not fit " + type);
    }
  }

  public Object getObject()
  {
    // Pops the bean, so a second call finds the stack empty and Stack.pop throws
    // EmptyStackException.
    return stack.pop();
  }

}
