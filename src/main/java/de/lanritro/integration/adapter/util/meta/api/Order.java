/*
 * Flags telling whether an element order is loose or fix.
 */
package de.lanritro.integration.adapter.util.meta.api;

public interface Order {
    
    boolean isLoose();
    
    boolean isFix();


}
