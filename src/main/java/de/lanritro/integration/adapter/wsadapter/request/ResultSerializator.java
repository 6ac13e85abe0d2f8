/*
 * Writes one Java value as SAX events under a given element name. Null becomes an empty element,
 * and a value whose class is in the datatypes list becomes a single text node. Anything else goes
 * to the serialization framework's builder, with one-dimensional arrays first turned into Lists;
 * getDim decides which arrays get that conversion.
 */
package de.lanritro.integration.adapter.wsadapter.request;

import de.lanritro.Copyright;
import de.lanritro.integration.util.XML10Support;
import de.lanritro.integration.util.sax.serializationfw.Serializator;
import de.lanritro.integration.util.sax.serializationfw.SerializatorBuilder;
import de.lanritro.integration.util.sax.serializationfw.rules.descriptor.SerializationRules;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public class ResultSerializator {
  /**
   * Classes whose instances serialize writes as plain text; contains on this Vector is a linear
   * scan for each call.
   */
  private static List datatypes = new Vector();

  static {
    datatypes.add(int.class);
    datatypes.add(byte.class);
    datatypes.add(short.class);
    datatypes.add(long.class);
    datatypes.add(float.class);
    datatypes.add(double.class);
    datatypes.add(char.class);
    datatypes.add(boolean.class);
    datatypes.add(String.class);
  
    datatypes.add(Integer.class);
    datatypes.add(Byte.class);
    datatypes.add(Short.class);
    datatypes.add(Long.class);
    datatypes.add(Float.class);
    datatypes.add(Double.class);
    datatypes.add(Character.class);
    datatypes.add(Boolean.class);
  }

  public static void serialize(Object obj, String tagname, ContentHandler chandler) throws SAXException {

    if (obj == null) {
      chandler.startElement("", tagname, tagname, new AttributesImpl());
      chandler.endElement("", tagname, tagname);
      return;
    }

    if (datatypes.contains(obj.getClass())) {
      // handling simple data types
      chandler.startElement("", tagname, tagname, new AttributesImpl());
      char[] ch = XML10Support.filterToValidXmlString(obj.toString()).toCharArray();
      chandler.characters(ch, 0, ch.length);
      chandler.endElement("", tagname, tagname);
    } else {
      SerializatorBuilder builder = new SerializatorBuilder();
      try {
        // Only one-dimensional arrays are converted. An Object[] is wrapped as a fixed-size List
        // view, while a primitive array such as int[]{1,2} is copied element by element into a
        // Vector holding Integer 1 and 2. Arrays with two or more dimensions reach the builder
        // unchanged.
        if (obj.getClass().isArray() && (getDim(obj) == 1)) {
          if (obj instanceof Object[]) {
            obj = Arrays.asList((Object[]) obj);
          } else {
            List list = new Vector();
            for (int i = 0; i < Array.getLength(obj); i++) {
              list.add(Array.get(obj, i));
            }
            obj = list;
          }
        }

        Serializator ser = builder.buildSerializator(obj, new SerializationRules());

        ser.serialize(obj, tagname, chandler, builder);

      } catch (Exception ex) {
        // Any failure, including one from the builder, is printed and rethrown wrapped in a
        // SAXException, the only checked exception this method declares.
        ex.printStackTrace();
        throw new SAXException(ex);
      }
    }
  }

  /**
   * Counts array nesting by following component types, e.g. int[][] gives 2 and a non-array gives
   * 0.
   */
  private static int getDim(Object array) {
    int dim = 0;
    Class clazz = array.getClass();
    while (clazz.isArray()) {
      dim++;
      clazz = clazz.getComponentType();
    }
    return dim;
  }
}
