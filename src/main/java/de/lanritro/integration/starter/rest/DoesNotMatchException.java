/*
 * Checked exception for a request path that the REST configuration tree cannot match; RestConfig
 * puts the unmatched path in the message.
 */
package de.lanritro.integration.starter.rest;

import de.lanritro.Copyright;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class DoesNotMatchException extends Exception {

    private static final long serialVersionUID = -3402193066079230051L;

    public DoesNotMatchException() {
        super();
    }

    public DoesNotMatchException(String message, Throwable cause) {
        super(message, cause);
    }

    public DoesNotMatchException(String message) {
        super(message);
    }

    public DoesNotMatchException(Throwable cause) {
        super(cause);
    }
}
