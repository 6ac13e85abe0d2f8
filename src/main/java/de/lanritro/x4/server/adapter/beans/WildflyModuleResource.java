/*
 * Maps one resource-root element's path attribute for JAXB, which reads and writes the field
 * directly because of the FIELD access type.
 */
package de.lanritro.x4.server.adapter.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A "resource-root" of a WildFly module descriptor: the path of a jar relative to module.xml.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class WildflyModuleResource {

	/**
	 * Without a name of its own, the attribute takes the field's name, "path".
	 */
	@XmlAttribute
	private String path;

	/**
	 * The no-argument constructor is needed by JAXB to unmarshal.
	 */
	public WildflyModuleResource() {
		super();
	}

	public WildflyModuleResource(String path) {
		super();
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
