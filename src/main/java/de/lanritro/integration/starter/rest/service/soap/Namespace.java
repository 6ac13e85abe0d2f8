/*
 * Immutable holder for a namespace prefix, namespace URI and optional schema location; two
 * instances compare equal when their URIs match.
 */
package de.lanritro.integration.starter.rest.service.soap;

import de.lanritro.Copyright;

@Copyright("Copyright by Example Corp. All rights reserved.")
public class Namespace {

   public final String prefix;

   public final String namespace; ///< namespace URI

   public final String schemaLocation;


   public Namespace(String prefix, String namespace) {
      // The schema location stays null when only a prefix and URI are given.
      this(prefix, namespace, null);
   }

   public Namespace(String prefix, String namespace, String schemaLocation) {
      this.prefix = prefix;
      this.namespace = namespace;
      this.schemaLocation = schemaLocation;
   }

   /**
    * Only the URI feeds the hash and equality, so instances with different prefixes or schema
    * locations but the same URI are equal.
    */
   @Override
   public int hashCode() {
      return namespace.hashCode();
   }

   @Override
   public boolean equals(Object obj) {
      if (obj instanceof Namespace) {
         Namespace other = (Namespace) obj;
         return namespace.equals(other.namespace);
      }
      return false;
   }

}
