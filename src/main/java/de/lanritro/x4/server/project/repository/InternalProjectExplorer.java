package de.lanritro.x4.server.project.repository;

import de.lanritro.x4.server.exceptions.ProjectException;
import de.lanritro.x4.server.project.ProjectExplorer;
import de.lanritro.x4.server.project.ProjectPath;
import de.lanritro.x4.server.shared.project.beans.FileType;
import de.lanritro.x4.server.shared.project.beans.Project;

import java.io.OutputStream;
import java.util.Optional;

/**
 * The explorer of a project as the server itself uses it: with the project's description and its
 * configuration files.
 */
public interface InternalProjectExplorer extends ProjectExplorer {

    Project getProject();

    /**
     * The configuration file of the given type named after the project, e.g. "Name.nad".
     */
    Optional<ProjectPath> findProjectConfiguration(FileType fileType);

    /**
     * Writes the project description ("name.project") to the stream.
     */
    void exportProjectDescription(OutputStream os);

    void include(ProjectPath path) throws ProjectException;

    void exclude(ProjectPath path) throws ProjectException;
}
