/*
 * Binds an adapter action to the XML attributes name and value and gives it value equality, so
 * actions can be compared or held in sets and maps.
 */
package de.lanritro.x4.server.shared.adapters.rest.beans;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * An action (operation) of an adapter: the name shown and the value passed as the "action" parameter. Two actions are
 * equal when name and value are.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "adapterAction")
public class AdapterAction {

  @XmlAttribute
  private String name;

  @XmlAttribute
  private String value;

  public AdapterAction() {
  }

  public AdapterAction(String name, String value) {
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

  @Override
  public int hashCode() {
    // Uses the same two fields as equals, which keeps the two consistent; Objects.hash accepts
    // null fields.
    return Objects.hash(name, value);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    // Comparing classes instead of using instanceof keeps an instance of a subclass from equalling
    // a plain AdapterAction.
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    AdapterAction other = (AdapterAction) obj;
    return Objects.equals(name, other.name) && Objects.equals(value, other.value);
  }

  @Override
  public String toString() {
    // Gives only the name, so lists show the text meant for the user; it is null when no name is
    // set.
    return name;
  }
}
