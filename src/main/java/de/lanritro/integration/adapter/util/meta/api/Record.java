/*
 * Container for a data record that also reports an occurs count.
 */
package de.lanritro.integration.adapter.util.meta.api;

/**
 * Ein Datensatz
 */
public interface Record  extends Container {
    
    int getOccurs();

}
