/*
 * Subtype of AccessDeniedException that AccessCheck throws when the PDP denies, delays or fails
 * its decision. It lets callers tell a forbidden request apart from a failed login.
 */
package de.lanritro.integration.starter.rest;

import de.lanritro.Copyright;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class AccessForbiddenException extends AccessDeniedException {

    private static final long serialVersionUID = 4756432254741521554L;

    public AccessForbiddenException(AccessCheck control, String message, Throwable cause) {
        super(control, message, cause);
    }

    public AccessForbiddenException(AccessCheck control, String message) {
        super(control, message);
    }

    public AccessForbiddenException(AccessCheck control, Throwable cause) {
        super(control, cause);
    }

    public AccessForbiddenException(AccessCheck control) {
        super(control);
    }

}
