/*
 * Value type pairing a local name with an optional namespace. It is built either from an explicit
 * Namespace or from a dom4j element or attribute. Equality requires both the local part and the
 * Optional namespace to match, which makes it usable as a map key. toString renders it in a brace
 * form.
 */
package de.lanritro.integration.starter.rest.service.soap;

import de.lanritro.Copyright;

import java.util.Objects;
import java.util.Optional;

import org.dom4j.Attribute;
import org.dom4j.Element;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class SpacedName {
  public final String localPart;
  public final Optional<Namespace> namespace;

  public SpacedName(Namespace namespace, String localPart) {
    this.namespace = Optional.ofNullable(namespace);
    // The local part must not be null. A null namespace becomes an empty Optional.
    this.localPart = Objects.requireNonNull(localPart);
  }

  public SpacedName(Element element) {
    localPart = element.getName();
    namespace = makeNamespace(element.getNamespacePrefix(), element.getNamespaceURI());
  }

  public SpacedName(Attribute attribute) {
    localPart = attribute.getName();
    namespace = makeNamespace(attribute.getNamespacePrefix(), attribute.getNamespaceURI());
  }

  private Optional<Namespace> makeNamespace(String namespacePrefix, String namespaceURI) {
    // A null or empty URI means no namespace, so an element in no namespace and one built with a
    // null Namespace compare equal.
    if (namespaceURI == null || namespaceURI.isEmpty()) {
      return Optional.empty();
    } else {
      return Optional.of(new Namespace(namespacePrefix, namespaceURI));
    }
  }

  @Override
  public int hashCode() {
    // The hash uses only the local part. This stays consistent with equals, because equal names
    // always share their local part.
    return localPart.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof SpacedName) {
      SpacedName other = (SpacedName)obj;
      return this.localPart.equals(other.localPart) && this.namespace.equals(other.namespace);
    } else {
      return false;
    }
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    namespace.ifPresent(ns -> {
      sb.append('{');
      sb.append(ns.namespace);
      sb.append('}');
    });
    sb.append(localPart);
    return sb.toString();
  }
}
