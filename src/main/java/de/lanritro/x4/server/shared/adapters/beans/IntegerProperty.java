/*
 * A Property of type Integer that JAXB maps by field access; its default is an optional attribute
 * held as Integer, so an absent default stays null instead of 0.
 */
package de.lanritro.x4.server.shared.adapters.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A whole-number property.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "integerProperty")
public class IntegerProperty extends Property<Integer> {

  @XmlAttribute
  private Integer defaultValue;

  @Override
  public Class<Integer> getPropertyType() {
    return Integer.class;
  }

  @Override
  public Integer getDefaultValue() {
    return defaultValue;
  }

  public void setDefaultValue(Integer defaultValue) {
    this.defaultValue = defaultValue;
  }
}
