/*
 * Static helpers that turn an XML element into a table from each direct child element's name to
 * its text. They apply that to every element an XPath expression selects in a document or file.
 * They also perform JNDI lookup, rebind and unbind, each through a new InitialContext.
 */
package de.lanritro.integration.server;

import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.util.X4XMLReaderFactory;
import de.lanritro.integration.util.dom4j.DOM4jUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.stream.Collectors;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Static helpers for reading properties from XML files and for JNDI access.
 *
 * @deprecated
 */
@Deprecated
public class iXservClient {
  private iXservClient(){}

  public static Hashtable<String, String> getASproperties(Element parent) {
    Hashtable<String, String> ht = new Hashtable<>();
    // Repeated child names keep the text of the last one, because put overwrites. Grandchildren
    // are not added as keys.
    for(Element walker: DOM4jUtils.elements(parent)) {
      ht.put(walker.getName(), walker.getText());
    }
    return ht;
  }

  public static List<Hashtable<String,String>> getASproperties(String xmlFileName, String xpath) {
    final SAXReader reader = X4XMLReaderFactory.createSAXReader();
    Document conf = null;
    try {
      conf = reader.read(new File(xmlFileName));
    } catch(Exception e) {
      // A file that cannot be read or parsed is logged and yields an empty list, the same result
      // as an XPath that matches nothing.
      LogHelper.generalError(e);
      return new ArrayList<>();
    }
    return getASproperties(conf, xpath);
  }

  public static Object lookup(String name) throws NamingException {
    final Context ctx = new InitialContext();
    return ctx.lookup(name);
  }

  public static void rebind(String name, Object object) throws NamingException {
    final Context ctx = new InitialContext();
    ctx.rebind(name, object);
  }

  public static void unbind(String name) throws NamingException {
    final Context ctx = new InitialContext();
    ctx.unbind(name);
  }


  public static List<Hashtable<String,String>> getASproperties(Document doc, String xpath) {
    final List<Hashtable<String,String>> alAS = new ArrayList<>();

    // Every selected node must be an element; an attribute or text match makes the cast throw
    // ClassCastException.
    final List<Element> lst = doc
    .selectNodes(xpath)
    .stream()
    .map(Element.class::cast)
    .collect(Collectors.toList());

    for(final Element elem : lst) {
      alAS.add(getASproperties(elem));
    }

    return alAS;
  }

}
