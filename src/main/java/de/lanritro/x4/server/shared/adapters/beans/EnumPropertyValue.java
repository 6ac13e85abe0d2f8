/*
 * A name and value pair written as two required attributes. JAXB uses the no-argument constructor,
 * the other constructor fills both fields, and with no setters the values are not changed after
 * construction except through JAXB's field access.
 */
package de.lanritro.x4.server.shared.adapters.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * One possible value of an {@link EnumProperty}: the name shown and the value set.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "enumPropertyValue")
public class EnumPropertyValue {

  @XmlAttribute(required = true)
  private String name;

  @XmlAttribute(required = true)
  private String value;

  public EnumPropertyValue() {
  }

  public EnumPropertyValue(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }
}
