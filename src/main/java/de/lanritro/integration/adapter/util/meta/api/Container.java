/*
 * Contract for descriptor nodes that hold child entities, a separator, an order, a column count
 * and a lookup by identifier.
 */
package de.lanritro.integration.adapter.util.meta.api;

import java.util.Iterator;

public interface Container extends Entity {
    
    Iterator<Entity> elements();
    
    String getSeparator();
    
    Order getOrder();
    
    int getColumnCount();
    
    Entity findByIdentifier(String identifier);

}
