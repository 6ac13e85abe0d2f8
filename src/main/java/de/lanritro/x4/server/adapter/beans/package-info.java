/**
 * Places the JAXB beans of this package in the JBoss module namespace, with elements qualified by
 * default.
 */
@XmlSchema(namespace = "urn:jboss:module:1.1", elementFormDefault = XmlNsForm.QUALIFIED)
package de.lanritro.x4.server.adapter.beans;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
