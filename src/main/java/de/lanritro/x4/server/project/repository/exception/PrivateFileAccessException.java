/*
 * A ProjectException subtype with only a message constructor, so callers can catch a refused
 * private-file access apart from other project failures.
 */
package de.lanritro.x4.server.project.repository.exception;

import de.lanritro.x4.server.exceptions.ProjectException;

/**
 * A private file (below "x.virtual/") was asked for outside the processes it belongs to.
 */
public class PrivateFileAccessException extends ProjectException {

    private static final long serialVersionUID = 1L;

    public PrivateFileAccessException(String message) {
        super(message);
    }
}
