package de.lanritro.integration.starter.rest.service.soap;

import de.lanritro.Copyright;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Copyright("Copyright by Example Corp. All rights reserved.")
public class NamespaceContext {

   private static final Logger LOGGER = LoggerFactory.getLogger(Namespace.class);


   private Map<String, Namespace> prefixMap = new HashMap<>();

   private Map<String, Namespace> nsMap = new HashMap<>();



   /**
    * adds the given namespace mapping to the context
    *
    * @param prefix       namespace prefix which is used in SOAP to reffer to the namespace
    * @param namespace    namespace uri
    * @param schemaLocation the location from which the schema can be loaded
    */
   public void addMapping(String prefix, String namespace, String schemaLocation) {
		// A null prefix or namespace throws NullPointerException here. A blank one drops the entry
		// with a warning. Both checks run before either map is written, so a rejected entry leaves
		// both maps untouched.
		if (prefix.trim().isEmpty()) {
			LOGGER.warn("Namespace entry contains an empty prefix, entry will be ignored.");
			return;
		}
      if (namespace.trim().isEmpty()) {
         LOGGER.warn("Namespace entry contains an empty namespace, entry will be ignored.");
         return;
      }

		Namespace ns = new Namespace(prefix, namespace, schemaLocation);
		// A repeated prefix or URI replaces the earlier entry only in its own map. The other map
		// can still hold the old Namespace.
		prefixMap.put(prefix, ns);
		nsMap.put(namespace, ns);
	}

	public boolean containsPrefix(String prefix) {
		return prefixMap.containsKey(prefix);
	}

	public Namespace getForPrefix(String prefix) {
		return prefixMap.get(prefix);
	}


	public boolean containsNamespace(String namespace) {
		return nsMap.containsKey(namespace);
	}

	public Namespace getForNamespace(String namespace) {
		return nsMap.get(namespace);
	}



   /**
    * resolves the given name (QNAME) and creates a {@link SpacedName} instance
    *
    * @param name  QNAME
    *
    * @return  new instance of {@link SpacedName}
    */
   public SpacedName resolveName(String name) {
      // "a:b" gives prefix "a" and local name "b". A name without a colon gets no namespace. An
      // unknown prefix gives a null namespace, and two or more colons are rejected. Because split
      // drops trailing empty strings, "a:" is read as the unprefixed name "a".
      String[] parts = name.split(":");

      switch (parts.length) {
         case 1:
            return new SpacedName(null, parts[0]);

         case 2: {
            Namespace namespace = getForPrefix(parts[0]);
            return new SpacedName(namespace, parts[1]);
         }
      }
      throw new IllegalArgumentException("not a QNAME --> " + name);
   }
}
