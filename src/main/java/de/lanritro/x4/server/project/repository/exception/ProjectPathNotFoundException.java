/*
 * A ProjectException subtype for a missing file, folder or project, thrown by the existence checks
 * of the explorers and repositories with the full path in its message.
 */
package de.lanritro.x4.server.project.repository.exception;

import de.lanritro.x4.server.exceptions.ProjectException;

/**
 * A file or folder asked for does not exist.
 */
public class ProjectPathNotFoundException extends ProjectException {

    private static final long serialVersionUID = 1L;

    public ProjectPathNotFoundException(String message) {
        super(message);
    }
}
