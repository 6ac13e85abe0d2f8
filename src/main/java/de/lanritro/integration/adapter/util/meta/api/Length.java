/*
 * Length of an entity, given either as a total or split at a dot.
 */
package de.lanritro.integration.adapter.util.meta.api;

public interface Length {
    
    int getTotalLength();
    
    int getPreDotLength();
    
    int getPostDotLength();
}
