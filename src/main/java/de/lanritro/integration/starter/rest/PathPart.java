/*
 * One matched segment of a request path: the node type, identifier and service of the
 * configuration node it matched, plus an optional value. It renders itself into XML through its
 * node type and into text through appendTo.
 */
package de.lanritro.integration.starter.rest;

import de.lanritro.Copyright;

import java.io.IOException;

import org.dom4j.Element;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class PathPart {

    final RestNodeType nodeType;

    final String identifier;
    final String value;
    final Service service;

    public PathPart(RestNodeType nodeType, String identifier, String value, Service service) {
        this.nodeType = nodeType;
        this.identifier = identifier;
        this.value = value;
        this.service = service;
    }

    public void addTo(Element container) {
        nodeType.addToContainer(container, identifier, value);
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getValue() {
        return value;
    }

    public boolean isVariable() {
        return nodeType.isVariable();
    }

    public RestNodeType getNodeType() {
        return nodeType;
    }

    public Service getService() {
        return service;
    }

    @Override
    public String toString() {
        try {
            StringBuilder sb = new StringBuilder();
            appendTo(sb);
            return sb.toString();
        } catch (IOException e) {
            // StringBuilder's append methods do not throw IOException, so this branch is not
            // reached in practice.
            throw new AssertionError("a StringBuilder should never throw an IOException", e);
        }
    }

    /**
     * Writes type and identifier separated by a space, then the value only when it is non-null;
     * e.g. identifier id with value 42 renders as "<type> id 42", and with a null value as "<type>
     * id".
     */
    public void appendTo(Appendable target) throws IOException {
        target.append(nodeType.toString());
        target.append(" ");
        target.append(identifier);
        if (value != null) {
            target.append(" ");
            target.append(value);
        }
    }

}
