/*
 * Identifier string plus a position and a length attached to each entity.
 */
package de.lanritro.integration.adapter.util.meta.api;

public interface Identifier {
    
    String getIdentifierString();
    
    int getPosition();
    
    int getLength();

}
