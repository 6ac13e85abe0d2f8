/*
 * Marker type for the root container of a parsed descriptor tree.
 */
package de.lanritro.integration.adapter.util.meta.api;

public interface Descriptor extends Container {
        
}
