/*
 * Defines file operations on one project addressed by ProjectPath, so callers work with logical
 * paths and never with where private files are kept on disk. Content can be listed flat for the
 * whole project or as the direct children of one folder. Failures are reported as the unchecked
 * ProjectException; exists, getFolderContent and getProjectName declare none.
 */
package de.lanritro.x4.server.project;

import de.lanritro.x4.server.exceptions.ProjectException;

import java.io.InputStream;
import java.time.LocalDateTime;
import java.util.List;

/**
 * The files of one project, as adapters and processes see them.
 */
public interface ProjectExplorer {

    String getProjectName();

    LocalDateTime getLastModifiedTime(ProjectPath path) throws ProjectException;

    /**
     * @throws ProjectException (ProjectPathNotFoundException) if the file does not exist
     */
    InputStream read(ProjectPath path) throws ProjectException;

    boolean exists(ProjectPath path);

    /**
     * The files and empty folders of the project.
     */
    List<ProjectPath> getProjectContent() throws ProjectException;

    /**
     * The files and folders directly inside the folder.
     */
    List<ProjectPath> getFolderContent(ProjectPath folderPath);

    /**
     * Creates or overwrites the file; the stream is closed.
     */
    void write(ProjectPath path, InputStream inputStream) throws ProjectException;

    void append(ProjectPath path, InputStream inputStream) throws ProjectException;

    /**
     * Creates the folder and its missing parents.
     */
    void create(ProjectPath path) throws ProjectException;

    /**
     * Deletes a file together with its private files, or a folder with its content.
     */
    void delete(ProjectPath path) throws ProjectException;

    void move(ProjectPath sourcePath, ProjectPath targetPath) throws ProjectException;

    void copy(ProjectPath sourcePath, ProjectPath targetPath) throws ProjectException;
}
