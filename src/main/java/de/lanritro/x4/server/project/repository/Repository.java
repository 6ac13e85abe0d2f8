/*
 * The contract every repository offers, in three groups: project management, operations on single
 * files addressed by RepositoryPath, and search and replace across files. Projects.getProjects and
 * InMemoryAdapterRepository work against it. Export and import come in matching pairs, so a zip
 * from exportProject or exportPrivateFiles is what the matching import reads.
 */
package de.lanritro.x4.server.project.repository;

import de.lanritro.x4.server.shared.project.beans.Project;
import de.lanritro.x4.server.shared.project.beans.ProjectType;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;
import de.lanritro.x4.server.shared.project.rest.beans.SearchOptions;

import java.io.InputStream;
import java.time.LocalDateTime;
import java.util.List;

/**
 * A repository: a named set of projects, each a folder of files. Paths are logical ("virtual"):
 * the private files of "x.wrf" are addressed as [x.wrf, ...].
 */
public interface Repository {

    /**
     * For an InMemoryAdapterRepository this is the project id as a string.
     */
    String getRepositoryName();

    /**
     * False for repositories that can only be read.
     */
    boolean isEditable();

    // projects

    List<String> getProjectNames();

    List<Project> getProjects();

    boolean existsProject(String projectName);

    /**
     * @throws de.lanritro.x4.server.exceptions.ProjectException if there is no such project
     */
    Project getProject(String projectName);

    InternalProjectExplorer getProjectExplorer(String projectName);

    /**
     * Projects.getProjects joins these lists over all registered repositories.
     */
    List<InternalProjectExplorer> getProjectExplorers();

    Project createProject(String projectName, ProjectType projectType);

    Project createProjectFromTemplate(String newProjectName, String id);

    /**
     * Sets a project property; null removes it.
     */
    Project updateProjectProperties(String projectName, String key, Object value);

    boolean isLibrary(String project);

    void copyProject(String sourceProjectName, String targetProjectName);

    /**
     * updateReferences has the same meaning as in move.
     */
    void renameProject(String sourceProjectName, String targetProjectName, boolean updateReferences);

    void deleteProject(String projectName);

    /**
     * Deletes the given web service configurations (of other projects) together with the project.
     */
    void deleteProjectWithWebService(String projectName, List<RepositoryPath> deleteWebServiceReferences);

    /**
     * A zip of the project's files with its description "name.project".
     */
    InputStream exportProject(String projectName);

    /**
     * Imports a zip made by exportProject under the given name.
     */
    Project importProject(String project, InputStream inputStream);

    /**
     * Reads the projects anew from the storage.
     */
    void reloadProjects();

    /**
     * The single-project form of reloadProjects, returning the project as reloaded.
     */
    Project reloadProject(String project);

    /**
     * Brings the project description to the server's version.
     */
    Project migrateProject(String project);

    /**
     * The projects whose description is older than the server.
     */
    List<Project> getOutdatedProjects();

    // files

    boolean exists(RepositoryPath path);

    boolean isDirectory(RepositoryPath path);

    LocalDateTime getLastModifiedTime(RepositoryPath path);

    /**
     * Takes a logical path, so a private file is reached through the segments of the file that
     * owns it.
     */
    InputStream read(RepositoryPath path);

    void write(RepositoryPath path, InputStream inputStream);

    void create(RepositoryPath path);

    void delete(RepositoryPath path);

    /**
     * The list form of delete, for several paths in one call.
     */
    void delete(List<RepositoryPath> paths);

    void copy(RepositoryPath sourcePath, RepositoryPath targetPath);

    void move(RepositoryPath sourcePath, RepositoryPath targetPath, boolean updateReferences);

    /**
     * The repository-level counterpart of the explorer's include, taking a RepositoryPath instead
     * of a ProjectPath.
     */
    void include(RepositoryPath repositoryPath);

    void exclude(RepositoryPath repositoryPath);

    /**
     * A zip of the file and its private files.
     */
    InputStream exportPrivateFiles(RepositoryPath path);

    /**
     * Imports a zip made by exportPrivateFiles into the folder "path" of the project.
     */
    Project importFileWithPrivateFiles(String repository, String project, String path, InputStream inputStream);

    // search

    /**
     * The projects with files that refer to the given path, each with just those files.
     */
    List<Project> findReferences(RepositoryPath searchPath);

    /**
     * The files below the folder that nothing refers to, as a project with just those files.
     */
    Project findUnusedProjectReferences(RepositoryPath projectFolder);

    /**
     * The projects with text files that contain the search text, each with just those files.
     */
    List<Project> search(SearchOptions searchOptions);

    /**
     * Takes the same options as search and puts newText in place of the matches.
     */
    void replace(SearchOptions searchOptions, String newText);
}
