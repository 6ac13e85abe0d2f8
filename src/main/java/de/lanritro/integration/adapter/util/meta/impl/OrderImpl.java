/*
 * Records whether an order is fixed or loose as a single flag; isLoose is always the negation of
 * isFix, and toString prints "Fixed" or "Loose" to match.
 */
package de.lanritro.integration.adapter.util.meta.impl;

import de.lanritro.integration.adapter.util.meta.api.Order;

public class OrderImpl implements Order {

    private boolean fix = false;

    public OrderImpl() {
        
    }
    public OrderImpl(boolean fixed) {
        this();
        this.fix = fixed;
    }

    public boolean isFix() {
        return fix;
    }

    public boolean isLoose() {
        return !fix;
    }

    public void setFixed(boolean fixed) {
        this.fix = fixed;
    }

    public String toString() {
        if (fix == true) {
            return "Fixed";
        } else {
            return "Loose";
        }
    }
}
