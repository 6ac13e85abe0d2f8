/*
 * Root container of a descriptor tree that adds nothing to ContainerImpl; DescriptorFactory gets
 * its root from DefaultValues.getDefaultDescriptor.
 */
package de.lanritro.integration.adapter.util.meta.impl;

import de.lanritro.integration.adapter.util.meta.api.Descriptor;
import de.lanritro.integration.adapter.util.meta.api.Entity;
import de.lanritro.integration.adapter.util.meta.api.Order;

import java.util.Vector;

/**
 * Der Deskriptor als oberster Container der Records und Spalten.
 */
public class DescriptorImpl extends ContainerImpl implements Descriptor {
    
    /**
     * Leaves the element list null until setElements is called.
     */
    public DescriptorImpl() {
        super();
    }

    public DescriptorImpl(String separator, Order order, int columnCount, Vector<Entity> elements) {
        super(separator, order, columnCount, elements);
    }
}
