/*
 * Carries one adapter icon in four pixel sizes as XML: the key is an attribute and each size is a
 * child element, written in the order 16, 24, 32, 48. JAXB writes byte arrays as base64 text by
 * default.
 */
package de.lanritro.x4.server.shared.adapters.rest.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * The PNG bytes of an adapter icon in 16, 24, 32 and 48 pixels, under the key that adapter definitions name as iconKey.
 * The setters are found by name ("setValue" + size) by IconScaler.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "adapterIcon", propOrder = { "value16", "value24", "value32", "value48" })
public class AdapterIcon {

  @XmlAttribute
  private String key;

  // null when this size is missing; JAXB then writes no element for it.
  private byte[] value16;

  private byte[] value24;

  private byte[] value32;

  private byte[] value48;

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  // Returns the stored array itself, so changing it changes the icon.
  public byte[] getValue16() {
    return value16;
  }

  // Keeps the given array, not a copy, so later changes to it show through.
  public void setValue16(byte[] value16) {
    this.value16 = value16;
  }

  public byte[] getValue24() {
    return value24;
  }

  public void setValue24(byte[] value24) {
    this.value24 = value24;
  }

  public byte[] getValue32() {
    return value32;
  }

  public void setValue32(byte[] value32) {
    this.value32 = value32;
  }

  public byte[] getValue48() {
    return value48;
  }

  public void setValue48(byte[] value48) {
    this.value48 = value48;
  }
}
