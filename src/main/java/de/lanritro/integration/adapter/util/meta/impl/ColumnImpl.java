/*
 * Column entity that adds a regular expression, a field type and a default value to the common
 * entity data; DescriptorFactory fills these from the Regex, Type and Default attributes.
 */
package de.lanritro.integration.adapter.util.meta.impl;

import de.lanritro.integration.adapter.util.meta.api.Column;
import de.lanritro.integration.adapter.util.meta.api.Type;

public class ColumnImpl extends EntityImpl implements Column {
    
    private String regexp = null;
    
    private Type type = null;
    
    private String defaultValue = null;
    
    public ColumnImpl() {
        super();
    }
    
    
    public ColumnImpl(String regex, Type type) {
        this();
        this.regexp = regex;
        this.type = type;
    }


    public String getRegexp() {
        return regexp;
    }

    public void setRegexp(String regexp) {
        this.regexp = regexp;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String value) {
        this.defaultValue = value;
    }
    
    /**
     * Splices the three column attributes in front of the first "/>" in the entity's string. That
     * string must contain "/>", otherwise substring(0, -1) throws. A null regexp prints as "null".
     */
    public String toString() {
        String s = super.toString();
        int indx = s.indexOf("/>");
        StringBuffer sb = new StringBuffer();
        sb.append(s.substring(0,indx));
        sb.append(" Regex=\"" + getRegexp() + "\" Type=\"" + getType() + "\" Default=\"" + getDefaultValue() + "\"");
        sb.append(s.substring(indx));
        
        return sb.toString();
    }
}
