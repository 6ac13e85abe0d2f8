/*
 * Checked exception for failures to build an XSLT template or transformer. Its constructors are
 * package-private, so only classes in this package create it.
 */
package de.lanritro.integration.adapter.map;

public class TransformerFactoryException extends Exception {

    private static final long serialVersionUID = -6769505000579460653L;

    TransformerFactoryException() {
        super();
    }

    TransformerFactoryException(String message) {
        super(message);
    }

    TransformerFactoryException(String message, Throwable exception) {
        super(message, exception);
    }

}
