/*
 * Root element of the adapter listing: JAXB writes the icons inside an "icons" wrapper and the
 * definitions inside an "adapters" wrapper, one child element per item. Both lists start empty and
 * the getters return them live, so callers fill them in place.
 */
package de.lanritro.x4.server.shared.adapters.rest;

import de.lanritro.x4.server.shared.adapters.rest.beans.AdapterDefinition;
import de.lanritro.x4.server.shared.adapters.rest.beans.AdapterIcon;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * All adapters the server offers, with the icons their icon keys name.
 */
@XmlRootElement(name = "adaptersResponse")
@XmlAccessorType(XmlAccessType.FIELD)
public class AdaptersResponse {

  /**
   * Because the list starts empty rather than null, a response with no icons still writes an empty
   * "icons" wrapper.
   */
  @XmlElementWrapper(name = "icons")
  @XmlElement(name = "icon")
  private List<AdapterIcon> icons = new ArrayList<>();

  @XmlElementWrapper(name = "adapters")
  @XmlElement(name = "adapter")
  private List<AdapterDefinition> adapters = new ArrayList<>();

  public List<AdapterIcon> getIcons() {
    return icons;
  }

  public List<AdapterDefinition> getAdapters() {
    return adapters;
  }
}
