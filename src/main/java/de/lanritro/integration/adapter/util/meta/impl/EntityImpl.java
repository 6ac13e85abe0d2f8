/*
 * Holds the metadata of one field-like entity: id, name, identifier, length, prefix and suffix
 * text, mandatory and multiple flags, a parent container and free-form named attributes. Prefix
 * and suffix are stored already unescaped through unescapeString, so configured text such as "\t"
 * becomes a real tab. asXML renders all of it as one self-closing element named after the runtime
 * class, and toString delegates to it. Equality and hashing go by trimmed name and id.
 */
package de.lanritro.integration.adapter.util.meta.impl;

import de.lanritro.integration.adapter.util.meta.api.Container;
import de.lanritro.integration.adapter.util.meta.api.Entity;
import de.lanritro.integration.adapter.util.meta.api.Identifier;
import de.lanritro.integration.adapter.util.meta.api.Length;

import java.util.Hashtable;
import java.util.Map;

/**
 * <p>Description: Support Class for Entities</p>
 */
public class EntityImpl implements Entity {

    /**
     * Created lazily by setAttribute, so null means no attribute was ever set and getAttribute
     * then returns null.
     */
    private Hashtable<String, Object> attributes = null;
    private String id = null;
    private Identifier identifier = null;
    private Length length = null;
    private String name = null;
    private Container parent = null;
    private String prefix = null;
    private String suffix = null;
    private boolean mandatory = false;
    private boolean multiple = false;

    public String getAttribute(String name) {
        if (attributes == null) {
            return null;
        } else {
            // The value is cast to String, so whatever was stored under this name must be a String
            // or null.
            return (String) attributes.get(name);
        }
    }

    public void setAttribute(String name, Object value) {
        if (attributes == null) {
            attributes = new Hashtable<String, Object>();
        }

        attributes.put(name, value);
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIdentifier(Identifier identifier) {
        this.identifier = identifier;
    }

    public void setLength(Length length) {
        this.length = length;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParent(Entity parent) {
        // The parent must be a Container; any other Entity causes a ClassCastException here.
        this.parent = (Container) parent;
    }

    public void setPrefix(String prefix) {
        // Requires a non-null prefix, since unescapeString reads its characters; the same holds
        // for setSuffix.
        this.prefix = unescapeString(prefix);
    }

    public void setSuffix(String suffix) {
        this.suffix = unescapeString(suffix);
    }

    public String getId() {
        return id;
    }

    public Identifier getIdentifier() {
        return identifier;
    }

    public Length getLength() {
        return length;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public boolean isMultiple() {
        return multiple;
    }

    public String getName() {
        return name;
    }

    public Container getParent() {
        return parent;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getSuffix() {
        return suffix;
    }

    /**
     * Resolves the escape sequences \n, \t, \r and \\uXXXX; any other escaped
     * character is dropped.
     *
     * @param data the escaped text
     *
     * @return the unescaped text
     */
    public static String unescapeString(String data) {
        char[] ch = data.toCharArray();
        StringBuffer sb = new StringBuffer();
        boolean wasSlash = false;

        for (int i = 0; i < ch.length; i++) {
            // Outside an escape, a backslash only marks the next character as escaped and is not
            // itself copied.
            if (wasSlash == false) {
                if (ch[i] == '\\') {
                    wasSlash = true;
                } else {
                    sb.append(ch[i]);
                }
            } else {
                // Characters other than n, t, r and u after a backslash match no case and are
                // dropped, so "a\qb" yields "ab"; a lone backslash at the very end is dropped too.
                switch (ch[i]) {
                case 'n':
                    sb.append('\n');
                    break;

                case 't':
                    sb.append('\t');
                    break;

                case 'r':
                    sb.append('\r');
                    break;

                case 'u':
                    sb.append((char) Integer.parseInt(new String(ch, i + 1, 4),
                            16));
                    // Skips the four hex digits just consumed; the loop increment then moves past
                    // the last of them.
                    i += 4;
                    break;
                }

                wasSlash = false;
            }
        }

        return sb.toString();
    }

    public String asXML(String prefix) {
        StringBuffer sb = new StringBuffer();
        sb.append(prefix);
        sb.append("<" + this.getClass().getName());
        sb.append(" Id=\"" + getId() + "\"");
        sb.append(" Name=\"" + getName() + "\" ");
        // Requires an identifier to be set; its text begins with the Identifier attribute, which
        // is why the Name part above ends with a space.
        sb.append(getIdentifier().toString());
        // Unset fields are printed as the text "null" by string concatenation.
        sb.append(" Length=\"" + getLength() + "\"");
        sb.append(" Prefix=\"" + getPrefix() + "\"");
        sb.append(" Suffix=\"" + getSuffix() + "\"");
        sb.append(" Mandatory=\"" + isMandatory() + "\"");
        sb.append(" Multiple=\"" + isMultiple() + "\"");

        // Extra attributes follow in Hashtable iteration order, which is not insertion order, each
        // value written with its toString text.
        if (attributes != null) {
            for(Map.Entry<String, Object> entry : attributes.entrySet()) {
                sb.append(" " + entry.getKey() + "=\"" + entry.getValue() + "\"");
            }
        }
        sb.append("/>");  
        return sb.toString();
    }

    public String asXML() {
        return asXML("");
    }

    public String toString() {
        return asXML();
    }

    public boolean equals(Object obj) {
        if (obj instanceof Entity) {
            // Both entities need non-null name and id; surrounding whitespace is ignored, so " A "
            // equals "A".
            return (((Entity) obj).getName().trim()).equals(getName().trim()) &&
                    (((Entity) obj).getId().trim()).equals(getId().trim());
        }

        return false;
    }

    public int hashCode() {
	// Uses only the trimmed name, which agrees with equals because equal entities always have
	// equal trimmed names.
	return getName().trim().hashCode();
    }

}
