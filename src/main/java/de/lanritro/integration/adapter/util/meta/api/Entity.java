/*
 * Read-only properties shared by every descriptor node, including a link to the container that
 * encloses it.
 */
package de.lanritro.integration.adapter.util.meta.api;

public interface Entity {
    
    String getId();
    
    String getName();
    
    boolean isMandatory();
    
    Length getLength();
    
    String getPrefix();
    
    String getSuffix();
    
    Identifier getIdentifier();
    
    boolean isMultiple();
    
    Container getParent();
}
