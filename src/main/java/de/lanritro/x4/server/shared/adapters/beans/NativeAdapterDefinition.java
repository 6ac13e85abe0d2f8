/*
 * JAXB bean for the root element nativeAdapterDefinition. Identity and display data are
 * attributes, followed by a description element, the operations and the typed properties, in that
 * order. With field access the XML maps the fields directly, so the uuid is kept as a string and
 * converted only in its getter and setter. The two lists start empty and are returned live, so
 * callers fill them in place.
 */
package de.lanritro.x4.server.shared.adapters.beans;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The native adapter definition (".nad" file named after its adapter project): an adapter whose operations are
 * processes of the project. The uuid is the project id; the licence key "Foo" is licensed as feature "X4-Adapter-Foo",
 * none as "ADK". Icons are paths below the project.
 */
@XmlRootElement(name = "nativeAdapterDefinition")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "nativeAdapterDefinition", propOrder = { "description", "operations", "properties" })
public class NativeAdapterDefinition {

  // Kept as text; the getter and setter convert to and from UUID, and null stays null in both
  // directions.
  @XmlAttribute
  private String uuid;

  // The only attribute marked as required.
  @XmlAttribute(required = true)
  private String name;

  @XmlAttribute
  private String version;

  @XmlAttribute
  private String category;

  @XmlAttribute
  private String licenseKey;

  /** Java package of the exported WildFly module, e.g. "com.example.tools". */
  @XmlAttribute
  private String packageName;

  @XmlAttribute
  private String icon16;

  @XmlAttribute
  private String icon24;

  @XmlAttribute
  private String icon32;

  @XmlAttribute
  private String icon48;

  @XmlElement
  private String description;

  // Wrapped: one operations element holds one operation element per entry.
  @XmlElementWrapper(name = "operations")
  @XmlElement(name = "operation")
  private List<Operation> operations = new ArrayList<>();

  // When reading, each property's element name picks its class. When writing, the class picks the
  // element name, so an IntegerProperty is written as integerProperty.
  @XmlElementWrapper(name = "properties")
  @XmlElements({
      @XmlElement(name = "stringProperty", type = StringProperty.class),
      @XmlElement(name = "integerProperty", type = IntegerProperty.class),
      @XmlElement(name = "booleanProperty", type = BooleanProperty.class),
      @XmlElement(name = "passwordProperty", type = PasswordProperty.class),
      @XmlElement(name = "enumProperty", type = EnumProperty.class) })
  private List<Property<?>> properties = new ArrayList<>();

  /**
   * null when not given.
   */
  public UUID getUuid() {
    // Parses on every call, so a malformed stored uuid throws IllegalArgumentException here and
    // not while unmarshalling.
    return uuid == null ? null : UUID.fromString(uuid);
  }

  public void setUuid(UUID uuid) {
    this.uuid = uuid == null ? null : uuid.toString();
  }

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

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public String getCategory() {
    return category;
  }

  public void setCategory(String category) {
    this.category = category;
  }

  public String getLicenseKey() {
    return licenseKey;
  }

  public void setLicenseKey(String licenseKey) {
    this.licenseKey = licenseKey;
  }

  public String getPackageName() {
    return packageName;
  }

  public void setPackageName(String packageName) {
    this.packageName = packageName;
  }

  public String getIcon16() {
    return icon16;
  }

  public void setIcon16(String icon16) {
    this.icon16 = icon16;
  }

  public String getIcon24() {
    return icon24;
  }

  public void setIcon24(String icon24) {
    this.icon24 = icon24;
  }

  public String getIcon32() {
    return icon32;
  }

  public void setIcon32(String icon32) {
    this.icon32 = icon32;
  }

  public String getIcon48() {
    return icon48;
  }

  public void setIcon48(String icon48) {
    this.icon48 = icon48;
  }

  // The live list, so operations added to it are written out with the definition.
  public List<Operation> getOperations() {
    return operations;
  }

  // The live list; its entries are written with the element name that their class selects.
  public List<Property<?>> getProperties() {
    return properties;
  }
}
