/*
 * JAXB binding of a project description: version, id and type as attributes of <project>, and the
 * properties as property elements inside a properties wrapper. The four-argument constructor turns
 * a UUID and a ProjectProperties into this form for writing. The getters reverse it on a read
 * instance: they parse the id and rebuild a ProjectProperties in document order.
 */
package de.lanritro.x4.server.shared.project.beans;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The content of a project's "<name>.project" file. Property values keep their type (written
 * with xsi:type), so a Boolean reads back as a Boolean.
 */
@XmlRootElement(name = "project")
@XmlAccessorType(XmlAccessType.FIELD)
public class ProjectDescription {

  @XmlAttribute(name = "version")
  private String version;

  @XmlAttribute(name = "id")
  private String id;

  @XmlAttribute(name = "type")
  private ProjectType type;

  @XmlElementWrapper(name = "properties")
  @XmlElement(name = "property")
  private List<Property> properties = new ArrayList<>();

  public ProjectDescription() {
  }

  public ProjectDescription(String version, UUID projectId, ProjectType projectType, ProjectProperties projectProperties) {
    this.version = version;
    // A null id stays null, and JAXB then writes no id attribute.
    this.id = projectId == null ? null : projectId.toString();
    this.type = projectType;
    if (projectProperties != null) {
      // Entries follow the iteration order of the properties map, which ProjectProperties keeps as
      // insertion order.
      projectProperties.asMap().forEach((k, v) -> properties.add(new Property(k, v)));
    }
  }

  public String getVersion() {
    return version;
  }

  public UUID getProjectId() {
    // A malformed id attribute makes UUID.fromString throw IllegalArgumentException.
    return id == null ? null : UUID.fromString(id);
  }

  public ProjectType getProjectType() {
    return type;
  }

  public ProjectProperties getProjectProperties() {
    Map<String, Object> values = new LinkedHashMap<>();
    if (properties != null) {
      // If two properties share a name, the later value wins but keeps the position of the first.
      properties.forEach(p -> values.put(p.name, p.value));
    }
    return new ProjectProperties(values);
  }

  @XmlAccessorType(XmlAccessType.FIELD)
  public static class Property {
    @XmlAttribute(name = "name", required = true)
    private String name;

    @XmlElement(name = "value")
    private Object value;

    public Property() {
    }

    public Property(String name, Object value) {
      this.name = name;
      this.value = value;
    }
  }
}
