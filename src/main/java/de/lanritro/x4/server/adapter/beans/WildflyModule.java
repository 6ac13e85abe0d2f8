package de.lanritro.x4.server.adapter.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/** This class describes a WildFly module configuration with its resource roots.
 */
@XmlRootElement(name = "module")
@XmlAccessorType(XmlAccessType.FIELD)
public class WildflyModule {
	/**
	 * Namespace of the module descriptor; it equals the namespace set on this package, so all
	 * elements of the module bind in it.
	 */
	public final static String JBOSS_MODULE_NAMESPACE = "urn:jboss:module:1.1";
	
	/**
	 * The empty namespace keeps the name attribute unqualified, although the package qualifies
	 * every element.
	 */
	@XmlAttribute(namespace="")
	private String name;
	
	
	/**
	 * Written as one "resources" wrapper holding a "resource-root" element per entry. The getter
	 * returns this same list, so callers add to it directly.
	 */
	@XmlElementWrapper(name="resources")
	@XmlElement(name="resource-root")
	private List<WildflyModuleResource> resources = new ArrayList<>();
	
	
	/** Create the wildfly module with the given name and no resources
	 * 
	 * @param name the module name
	 */
	public WildflyModule(String name) {
		super();
		this.name = name;		
	}

	/**
	 * The no-argument constructor is needed by JAXB to unmarshal.
	 */
	public WildflyModule() {
		super();
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public List<WildflyModuleResource> getResources() {
		return resources;
	}
	
	public void setResources(List<WildflyModuleResource> resources) {
		this.resources = resources;
	}
	
	

}
