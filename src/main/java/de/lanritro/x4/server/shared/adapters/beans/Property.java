/*
 * Base of the typed adapter property beans: it binds name, required flag and description to XML
 * and leaves the value type and default to the subclasses. @XmlSeeAlso makes JAXB aware of the
 * five subclasses, so a context built for Property can read and write each of them.
 */
package de.lanritro.x4.server.shared.adapters.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * A property (parameter) of a native adapter, of the value type T. The designer shows it as a property of the adapter's
 * actions; its value reaches the operation's process as a process context variable of the same name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "property", propOrder = { "description" })
@XmlSeeAlso({ StringProperty.class, IntegerProperty.class, BooleanProperty.class, PasswordProperty.class, EnumProperty.class })
public abstract class Property<T> {

  @XmlAttribute(required = true)
  private String name;

  // A Boolean rather than a boolean, so an omitted attribute stays null; getRequired reads null as
  // false.
  @XmlAttribute
  private Boolean required;

  @XmlElement
  private String description;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * false when not given.
   */
  public boolean getRequired() {
    // Boolean.TRUE.equals accepts null without unboxing, so an absent attribute gives false
    // instead of a NullPointerException.
    return Boolean.TRUE.equals(required);
  }

  public void setRequired(boolean required) {
    this.required = required;
  }

  /**
   * The class of the values, e.g. Integer; its simple name in lower case is the data type of the adapter property.
   */
  @XmlTransient
  public abstract Class<T> getPropertyType();

  // Each subclass returns its own default field; null means there is no default.
  public abstract T getDefaultValue();

  /**
   * The default value as text, "" when there is none.
   */
  public String getDefaultValueAsString() {
    T value = getDefaultValue();
    // Example: an Integer default of 8 gives "8", while a null default gives "" rather than
    // "null".
    return value == null ? "" : value.toString();
  }
}
