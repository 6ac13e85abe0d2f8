/*
 * Resolves XML type names to Java classes. A fixed static table of built-in schema types is
 * checked first by local name, then a per-instance table of complex types, filled through addType,
 * is matched by full qualified name. A lookup that finds neither throws
 * UnabletoLoadClassException.
 */
package de.lanritro.integration.adapter.wsadapter.request;

import de.lanritro.Copyright;

import java.util.Hashtable;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Repository used for managing all datatypes used in xml messages
 */
@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public class TypeMappingRepository {
  private static Map<QName, Class<?>> datatypes = new Hashtable<QName, Class<?>>();
  private final Map<QName, Class<?>> complexdatatypes = new Hashtable<QName, Class<?>>();

  static {
	  datatypes.put(new QName("int"), int.class);
	  datatypes.put(new QName("base64Binary"), byte[].class);
	  datatypes.put(new QName("double"), double.class);
	  datatypes.put(new QName("boolean"), boolean.class);
	  datatypes.put(new QName("byte"), byte.class);
	  datatypes.put(new QName("float"), float.class);
	  datatypes.put(new QName("long"), long.class);
	  datatypes.put(new QName("short"), short.class);
	  datatypes.put(new QName("string"), String.class);
  }

  public TypeMappingRepository() {
  }

  public void addType(String ns, String id, Class<?> cl) {
    complexdatatypes.put(new QName(ns, id), cl);
  }

  public Class<?> getType(String ns, String id) throws UnabletoLoadClassException {
    return getType(new QName(ns, id));
  }

  public Class<?> getType(QName qName) throws UnabletoLoadClassException {
	// Built-in types are matched on the local part alone, so a name with local part int in any
	// namespace yields int.class, and a complex type registered under such a local name is never
	// returned.
	Class<?> o = datatypes.get(new QName(qName.getLocalPart()));
    if (o != null) {
      return o;
    }
    o = complexdatatypes.get(qName);
    if (o != null) {
      return o;
    } else {
      // The message carries the missing name followed by the complete complex-type map.
      throw new UnabletoLoadClassException(qName.toString() + "[" + complexdatatypes + "]");
    }
  }

  /**
   * @return the mapping of the registered complex types
   */
  public Map<QName, Class<?>> getTypeMapping() {
    return complexdatatypes;
  }
}
