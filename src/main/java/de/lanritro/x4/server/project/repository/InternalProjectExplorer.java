/*
 * Extends ProjectExplorer with what the server needs internally: the project bean, export of its
 * description, and including or excluding paths. The one default method searches the project's
 * content for the configuration file named after the project.
 */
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
     * The configuration file of the given type named after the project, e.g. "Name.nad": the file
     * "&lt;project&gt;.&lt;type&gt;" in any folder, the name compared ignoring case.
     */
    default Optional<ProjectPath> findProjectConfiguration(FileType fileType) {
        // The extension is the enum constant's name, which is why the match ignores case: a type
        // NAD finds "Name.nad". Folders are skipped, and only the first match in content order is
        // returned.
        String fileName = getProjectName() + "." + fileType.name();
        return getProjectContent().stream()
                .filter(p -> !p.isDirectory() && p.getFileName().equalsIgnoreCase(fileName))
                .findFirst();
    }

    /**
     * Writes the project description ("name.project") to the stream.
     */
    void exportProjectDescription(OutputStream os);

    void include(ProjectPath path) throws ProjectException;

    void exclude(ProjectPath path) throws ProjectException;
}
