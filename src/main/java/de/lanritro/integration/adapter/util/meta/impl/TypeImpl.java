/*
 * Wraps a type name and classifies it as text or number by comparing it, ignoring case, with two
 * fixed names.
 */
package de.lanritro.integration.adapter.util.meta.impl;

import de.lanritro.integration.adapter.util.meta.api.Type;

/**
 * Holds the type name, as String or Numeric, ignoring case; toString prints the name.
 */
public class TypeImpl implements Type {

    private String typeName = null;

    public TypeImpl(String typeName) {
        this.typeName = typeName;
    }

    public boolean isString() {
        // Matches "string" or "STRING" too, and a null name makes both checks false.
        return "String".equalsIgnoreCase(typeName);
    }

    public boolean isNumber() {
        return "Numeric".equalsIgnoreCase(typeName);
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String toString() {
        return typeName;
    }
}
