/*
 * Checked exception saying a request may not proceed. It carries the AccessCheck whose settings
 * refused it, so handlers can read that check's realm and other settings.
 */
package de.lanritro.integration.starter.rest;

import de.lanritro.Copyright;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class AccessDeniedException extends Exception {

    private final AccessCheck control;
    
    public AccessDeniedException(AccessCheck control) {
        this.control=control;
    }

    public AccessDeniedException(AccessCheck control, String message, Throwable cause) {
        super(message, cause);
        this.control=control;
    }

    public AccessDeniedException(AccessCheck control, String message) {
        super(message);
        this.control=control;
    }

    public AccessDeniedException(AccessCheck control, Throwable cause) {
        super(cause);
        this.control=control;
    }
    
    /**
     * Returns the AccessCheck passed to the constructor.
     */
    public AccessCheck getAccessCheck() {
        return control;
    }

}
