/*
 * Holds one operation of a native adapter as a JAXB bean: name and process become required
 * attributes of the "operation" element and the optional description its only child element.
 * Binding goes through the fields, not the getters.
 */
package de.lanritro.x4.server.shared.adapters.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An operation of a native adapter: the action name and the process of the adapter project that runs it ("process",
 * the path below the project, e.g. "operations/Send.wrf").
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "operation", propOrder = { "description" })
public class Operation {

  @XmlAttribute(required = true)
  private String name;

  @XmlAttribute(required = true)
  private String process;

  @XmlElement
  private String description;

  // JAXB creates the object through this constructor and then fills the fields while reading XML.
  public Operation() {
  }

  // name and process have no setters, so outside unmarshalling this is the only way to set them.
  public Operation(String name, String process) {
    this.name = name;
    this.process = process;
  }

  public String getName() {
    return name;
  }

  public String getProcess() {
    return process;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }
}
