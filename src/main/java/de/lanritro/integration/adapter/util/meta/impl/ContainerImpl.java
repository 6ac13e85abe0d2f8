/*
 * Entity that owns an ordered Vector of child entities together with a separator, an order and a
 * column count, where -1 means no count was given. The default constructor leaves the elements
 * null, so setElements or the full constructor must run before elements(), findByIdentifier or
 * toString. toString writes the container as an XML-like element that wraps the string of each
 * child.
 */
package de.lanritro.integration.adapter.util.meta.impl;

import de.lanritro.integration.adapter.util.meta.api.Container;
import de.lanritro.integration.adapter.util.meta.api.Entity;
import de.lanritro.integration.adapter.util.meta.api.Order;

import java.util.Iterator;
import java.util.Vector;

public class ContainerImpl extends EntityImpl implements Container {
    
    private Vector<Entity> elements = null;
    
    private String separator = "";
    
    private Order order = null;
    
    private int columnCount = -1;
    
    public ContainerImpl() {
        super();
    }
    
    public ContainerImpl(String separator, Order order, int columnCount, Vector<Entity> elements) {
        this();
        setSeparator(separator);
        this.order = order;
        this.columnCount = columnCount;
        this.elements = elements;
    }
    
    public int getColumnCount() {
        return this.columnCount;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public Iterator<Entity> elements() {
        return elements.iterator();
    }

    public Vector<Entity> getElements() {
        return elements;
    }

    public void setElements(Vector<Entity> elements) {
        this.elements = elements;
    }

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public String getSeparator() {
        return separator;
    }

    /**
     * Every separator write, including the one in the constructor, goes through unescapeString
     * before the value is stored.
     */
    public void setSeparator(String separator) {
        this.separator = unescapeString(separator);
    }
    
    /**
     * Turns control characters back into display form: a newline, carriage return or tab becomes
     * its two-character backslash form, and every other character is copied unchanged.
     */
    private String getEscapedSeparator() {
        StringBuffer sb = new StringBuffer();
        char[] ch = separator.toCharArray();
        for (char element : ch) {
            switch (element) {
            case '\n' : sb.append("\\n");
                        break;
            case '\r' : sb.append("\\r");
                        break;
            case '\t' : sb.append("\\t");
                        break;
            default  : sb.append(element);
            }
        }
        return sb.toString();
    }

    /**
     * Returns the first child, in insertion order, whose identifier string equals the argument, or
     * null if none matches; children without an Identifier are skipped.
     */
    public Entity findByIdentifier(String identifier) {
        for (Entity e : elements) {
            if (e.getIdentifier() != null && identifier.equals(e.getIdentifier().getIdentifierString())) {
                return e;
            }
        }
        return null;
    }
    
    public String toString() {
        String s = super.toString();
        StringBuffer sb = new StringBuffer();
        // Cuts the parent string at its last "/>" so the container can be written as an opening
        // tag followed by its children; a string without "/>" makes substring throw.
        sb.append(s.substring(0,s.lastIndexOf("/>")));
        sb.append(" Order=\"" + getOrder() + "\" Separator=\"" + getEscapedSeparator() + "\"");
        if (columnCount > -1) {
            sb.append(" Columns=\"" + columnCount + "\">\n");
        } else {
            sb.append(" Columns=\"\">\n");
        }
        for (Entity element : elements) {
            sb.append(element.toString()+ "\n");
        }
        sb.append("</"+this.getClass().getName()+">");
        return sb.toString();
    }
}
