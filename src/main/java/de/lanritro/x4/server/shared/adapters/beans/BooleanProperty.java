/*
 * A Property of type Boolean that JAXB maps by field access. Its default is an optional attribute
 * held as the wrapper type, so an absent default stays null instead of becoming false.
 */
package de.lanritro.x4.server.shared.adapters.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A true/false property.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "booleanProperty")
public class BooleanProperty extends Property<Boolean> {

  @XmlAttribute
  private Boolean defaultValue;

  @Override
  public Class<Boolean> getPropertyType() {
    return Boolean.class;
  }

  @Override
  public Boolean getDefaultValue() {
    return defaultValue;
  }

  public void setDefaultValue(Boolean defaultValue) {
    this.defaultValue = defaultValue;
  }
}
