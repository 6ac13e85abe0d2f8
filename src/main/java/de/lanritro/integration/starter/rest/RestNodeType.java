/*
 * Three kinds of REST path nodes. Each kind holds its XML element name, the attribute that carries
 * its identifier, and whether a matched path fragment is written out as text. Only CONSTANT has
 * that flag false, so isVariable equals the flag and isConstant is its negation.
 */
package de.lanritro.integration.starter.rest;

import de.lanritro.Copyright;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public enum RestNodeType {
    CONSTANT("Constant", "value", false),
    VARIABLE("Variable", "name", true),
    REMAINDER("Remainder", "name", true);

    private final String elementName;
    
    private final String identifierName;

    private final boolean addFragment;

    private RestNodeType(String elementName, String identifierName, boolean addFragment) {
        this.elementName = elementName;
        this.identifierName = identifierName;
        this.addFragment = addFragment;
    }

    public PathPart makePathPartForFragment(String identifier, String fragment, Service service) {
        return new PathPart(this, identifier, fragment, service);
    }

    /**
     * Always writes the identifier to a "name" attribute, unlike makeElement, which uses the
     * kind's own attribute. Fragment text is added only for Variable or Remainder and only when
     * non-null.
     */
    public void addToContainer(Element container, String identifier, String value) {
        Element part = container.addElement(elementName);
        part.addAttribute("name", identifier);
        if(addFragment && value != null) {
            part.addText(value);
        }
    }

    public boolean isConstant() {
        return !isVariable();
    }

    public boolean isVariable() {
        return this.addFragment;
    }

    /**
     * Builds a detached element, for example Constant with value="orders" or Variable with
     * name="id".
     */
    public Element makeElement(String identifier) {
        Element self = DocumentHelper.createElement(elementName);
        self.addAttribute(identifierName, identifier);
        return self;
    }
}
