/*
 * Binds one allowed value of an adapter property to the XML attributes name and value, with
 * constructors for a value shown under its own text and for separate display and stored text.
 */
package de.lanritro.x4.server.shared.adapters.rest.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * An allowed value of an adapter property: the name shown and the value set.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "adapterPropertyValue")
public class AdapterPropertyValue {

  @XmlAttribute
  private String name;

  @XmlAttribute
  private String value;

  /**
   * JAXB creates the object through this constructor before filling the fields.
   */
  public AdapterPropertyValue() {
  }

  /**
   * A value shown under its own text.
   */
  public AdapterPropertyValue(String value) {
    // Example: new AdapterPropertyValue("UTF-8") sets both name and value to "UTF-8".
    this(value, value);
  }

  public AdapterPropertyValue(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }
}
