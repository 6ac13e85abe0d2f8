/*
 * Describes a plain text adapter property, bound to the XML type "stringProperty", whose optional
 * default value is an attribute read and written through the field.
 */
package de.lanritro.x4.server.shared.adapters.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A text property.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "stringProperty")
public class StringProperty extends Property<String> {

  /**
   * null when the attribute is absent; getDefaultValueAsString then gives "".
   */
  @XmlAttribute
  private String defaultValue;

  @Override
  public Class<String> getPropertyType() {
    return String.class;
  }

  @Override
  public String getDefaultValue() {
    return defaultValue;
  }

  public void setDefaultValue(String defaultValue) {
    this.defaultValue = defaultValue;
  }
}
