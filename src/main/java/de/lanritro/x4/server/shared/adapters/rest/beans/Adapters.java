/*
 * Root element "adapters" holding adapter definitions as repeated "adapter" child elements, with
 * no wrapper element between them.
 */
package de.lanritro.x4.server.shared.adapters.rest.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A list of adapter definitions: the root of fa_definitions.xml and transferAdapterDefinition.xml.
 */
@XmlRootElement(name = "adapters")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "adapters")
public class Adapters {

  /**
   * Starts empty and is returned live with no setter, so callers add definitions through
   * getAdapters.
   */
  @XmlElement(name = "adapter")
  private List<AdapterDefinition> adapters = new ArrayList<>();

  public List<AdapterDefinition> getAdapters() {
    return adapters;
  }
}
