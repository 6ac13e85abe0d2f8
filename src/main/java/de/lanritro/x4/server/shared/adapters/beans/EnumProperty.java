/*
 * A Property of type String whose allowed values are the possibleValue child elements, each an
 * EnumPropertyValue; the default is a string attribute.
 */
package de.lanritro.x4.server.shared.adapters.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A property with a fixed list of values. The default value is the name of one of them.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "enumProperty", propOrder = { "possibleValues" })
public class EnumProperty extends Property<String> {

  @XmlAttribute
  private String defaultValue;

  // Starts empty, so a new object never returns null from getPossibleValues; the list is returned
  // live, so callers add values to it directly.
  @XmlElement(name = "possibleValue")
  private List<EnumPropertyValue> possibleValues = new ArrayList<>();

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

  public List<EnumPropertyValue> getPossibleValues() {
    return possibleValues;
  }
}
