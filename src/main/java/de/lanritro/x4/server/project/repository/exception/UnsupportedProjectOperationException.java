/*
 * A ProjectException subtype that read-only explorers throw for every changing operation. The
 * no-argument form gives a fixed generic message, and the other form lets the caller name the
 * operation.
 */
package de.lanritro.x4.server.project.repository.exception;

import de.lanritro.x4.server.exceptions.ProjectException;

/**
 * The repository or project does not offer the operation, e.g. a write on a read-only repository.
 */
public class UnsupportedProjectOperationException extends ProjectException {

    private static final long serialVersionUID = 1L;

    public UnsupportedProjectOperationException() {
        super("The operation is not supported.");
    }

    public UnsupportedProjectOperationException(String message) {
        super(message);
    }
}
