/*
 * JAXB-bound holder for a logging element with two text children, tech and http, read and written
 * through plain getters and setters.
 */
package de.lanritro.integration.logging.integrated.loggingextension;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * With FIELD access JAXB binds the private fields directly, so unmarshalling does not depend on
 * the setters.
 */
@XmlRootElement(name = "logging")
@XmlAccessorType(XmlAccessType.FIELD)
public class Logging {
	@XmlElement(name = "tech")
	private String tech;

	@XmlElement(name = "http")
	private String http;

	public String getTech() {
		return tech;
	}

	public void setTech(String tech) {
		this.tech = tech;
	}

	public String getHttp() {
		return http;
	}

	public void setHttp(String http) {
		this.http = http;
	}
}
