/*
 * Models an adapter definition as a JAXB bean: the scalar fields are attributes, and description,
 * actions and properties are elements written in that order. Actions and properties sit inside
 * "actions" and "properties" wrapper elements. Both lists start empty and are handed out live, so
 * callers may add to them directly or replace them through the setters.
 */
package de.lanritro.x4.server.shared.adapters.rest.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An adapter as the designer offers it, and, as the root of a .fa file, the adapter configuration of a process
 * action. Element "adapter" in fa_definitions.xml (see {@link Adapters}), transferAdapterDefinition.xml and .fa files.
 */
@XmlRootElement(name = "adapter")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "adapterDefinition", propOrder = { "description", "actions", "properties" })
public class AdapterDefinition {

  /** Unique name: class name, code or (native adapters) project id. */
  @XmlAttribute
  private String name;

  /** The name shown to the user. */
  @XmlAttribute(name = "iXname")
  private String iXname;

  /** Licence code: class name, "X4-Adapter-..." or "route_..." for transfer adapters. */
  @XmlAttribute
  private String code;

  @XmlAttribute
  private String category;

  /** "Connector", "Converter", "Transfer", "native" or empty (function adapter). */
  @XmlAttribute
  private String type;

  @XmlAttribute
  private String standard;

  @XmlAttribute
  private String version;

  // Key of an AdapterIcon sent alongside, which links the definition to its icon bytes.
  @XmlAttribute
  private String iconKey;

  // A Boolean, so an absent attribute stays null; isTransfer reads null as false.
  @XmlAttribute
  private Boolean transfer;

  // Written as the first child element, ahead of the actions and properties wrappers, as propOrder
  // requires.
  @XmlElement
  private String description;

  // Each action becomes an "action" element inside one "actions" wrapper; an empty list writes an
  // empty wrapper.
  @XmlElementWrapper(name = "actions")
  @XmlElement(name = "action")
  private List<AdapterAction> actions = new ArrayList<>();

  // Each property becomes a "property" element inside one "properties" wrapper.
  @XmlElementWrapper(name = "properties")
  @XmlElement(name = "property")
  private List<AdapterProperty> properties = new ArrayList<>();

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  // The lower-case i after "get" keeps the field name iXname unchanged; the XML attribute is
  // likewise named "iXname".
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

  public String getCategory() {
    return category;
  }

  public void setCategory(String category) {
    this.category = category;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getStandard() {
    return standard;
  }

  public void setStandard(String standard) {
    this.standard = standard;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public String getIconKey() {
    return iconKey;
  }

  public void setIconKey(String iconKey) {
    this.iconKey = iconKey;
  }

  // Boolean.TRUE.equals avoids unboxing a null field, so a definition read without the attribute
  // gives false.
  public boolean isTransfer() {
    return Boolean.TRUE.equals(transfer);
  }

  public void setTransfer(boolean transfer) {
    this.transfer = transfer;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public List<AdapterAction> getActions() {
    return actions;
  }

  // Stores the given list itself, so later changes to it show in this definition; a null stored
  // here is what getActions then returns.
  public void setActions(List<AdapterAction> actions) {
    this.actions = actions;
  }

  public List<AdapterProperty> getProperties() {
    return properties;
  }

  // Stores the given list itself; a null stored here is what getProperties then returns.
  public void setProperties(List<AdapterProperty> properties) {
    this.properties = properties;
  }
}
