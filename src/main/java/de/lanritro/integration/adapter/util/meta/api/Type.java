/*
 * Field type of a column, with checks for string and number.
 */
package de.lanritro.integration.adapter.util.meta.api;

public interface Type {
    
    boolean isString();
    
    boolean isNumber();

    String getTypeName();
}
