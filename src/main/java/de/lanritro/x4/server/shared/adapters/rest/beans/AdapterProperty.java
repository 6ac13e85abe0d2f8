/*
 * Binds an adapter property to XML: names, code, type, flags and values are attributes, while
 * comment, description and the allowed values are elements in that order, the values inside an
 * "allowedValues" wrapper. Every attribute is kept as text, so flags and values are neither
 * checked nor converted here. The allowed-value list starts empty and is handed out live.
 */
package de.lanritro.x4.server.shared.adapters.rest.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * A property (parameter) of an adapter definition. In a process's adapter configuration (.fa) the value is the one the
 * adapter runs with; "Adapter" names the implementation class. Flags are kept as the texts "true"/"false"; encrypt "*"
 * marks a password.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "adapterProperty", propOrder = { "comment", "description", "allowedValues" })
public class AdapterProperty {

  // The key the property is found by; the display text is kept apart in iXname.
  @XmlAttribute
  private String name;

  @XmlAttribute(name = "iXname")
  private String iXname;

  @XmlAttribute
  private String code;

  @XmlAttribute
  private String basicProperty;

  // Free text such as a type name; nothing here checks it against the value or the default.
  @XmlAttribute
  private String dataType;

  // Text flag such as "true"; it is never parsed here, so any other text passes through unchanged.
  @XmlAttribute
  private String optional;

  // Text marker kept exactly as given; only the text itself tells a password apart, not a separate
  // type.
  @XmlAttribute
  private String encrypt;

  // The default as text; value holds the text actually configured, and the two are kept
  // independently.
  @XmlAttribute
  private String defaultValue;

  // null until set or read from XML; no fallback to defaultValue happens here.
  @XmlAttribute
  private String value;

  @XmlElement
  private String comment;

  @XmlElement
  private String description;

  // Starts empty, so a property without choices writes an empty "allowedValues" wrapper; each item
  // is an "allowedValue" element.
  @XmlElementWrapper(name = "allowedValues")
  @XmlElement(name = "allowedValue")
  private List<AdapterPropertyValue> allowedValues = new ArrayList<>();

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getiXname() {
    return iXname;
  }

  public void setiXname(String iXname) {
    this.iXname = iXname;
  }

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public String getComment() {
    return comment;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }

  public String getBasicProperty() {
    return basicProperty;
  }

  public void setBasicProperty(String basicProperty) {
    this.basicProperty = basicProperty;
  }

  public String getDataType() {
    return dataType;
  }

  public void setDataType(String dataType) {
    this.dataType = dataType;
  }

  public String getOptional() {
    return optional;
  }

  public void setOptional(String optional) {
    this.optional = optional;
  }

  public String getEncrypt() {
    return encrypt;
  }

  public void setEncrypt(String encrypt) {
    this.encrypt = encrypt;
  }

  public String getDefaultValue() {
    return defaultValue;
  }

  public void setDefaultValue(String defaultValue) {
    this.defaultValue = defaultValue;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  // Returns the live list, so callers may add choices in place.
  public List<AdapterPropertyValue> getAllowedValues() {
    return allowedValues;
  }

  // Stores the given list itself; a null stored here is what getAllowedValues then returns.
  public void setAllowedValues(List<AdapterPropertyValue> allowedValues) {
    this.allowedValues = allowedValues;
  }
}
