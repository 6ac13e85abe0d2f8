/*
 * Translates each ProjectPath call into a RepositoryPath of this project and hands it to the
 * owning FileSystemRepository, so validation, listener events and the logical-to-disk path mapping
 * all happen there. The explorer holds no state beyond the repository and the project name.
 * Project content is loaded anew from the repository on every listing call, and the listings turn
 * the repository's RepositoryPaths back into ProjectPaths.
 */
package de.lanritro.x4.server.project.repository;

import de.lanritro.x4.server.exceptions.ProjectException;
import de.lanritro.x4.server.project.ProjectPath;
import de.lanritro.x4.server.shared.project.beans.Project;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The explorer of one project of a file-system repository; every change goes through the
 * repository, so its listeners hear of it.
 */
class FileSystemProjectExplorer implements InternalProjectExplorer {

    /**
     * Shared with every other explorer of the same repository.
     */
    private final FileSystemRepository repository;
    private final String projectName;

    FileSystemProjectExplorer(FileSystemRepository repository, String projectName) {
        this.repository = repository;
        this.projectName = projectName;
    }

    @Override
    public String getProjectName() {
        return projectName;
    }

    @Override
    public Project getProject() {
        // Loads the project on each call, so a missing project throws ProjectPathNotFoundException
        // here and in both listing methods.
        return repository.getProject(projectName);
    }

    @Override
    public LocalDateTime getLastModifiedTime(ProjectPath path) throws ProjectException {
        return repository.getLastModifiedTime(toRepositoryPath(path));
    }

    @Override
    public InputStream read(ProjectPath path) throws ProjectException {
        return repository.read(toRepositoryPath(path));
    }

    @Override
    public boolean exists(ProjectPath path) {
        return repository.exists(toRepositoryPath(path));
    }

    @Override
    public List<ProjectPath> getProjectContent() throws ProjectException {
        // Keeps each path's folder flag and segments, in the sorted order the repository returns.
        return getProject().getAllFilesAndEmptyDirectories().stream()
                .map(p -> new ProjectPath(p.isFolder(), p.getPathSegments()))
                .collect(Collectors.toList());
    }

    /**
     * The direct children by their logical path, so a process with private files is listed once
     * (as file) and its private files are the content of the process.
     */
    @Override
    public List<ProjectPath> getFolderContent(ProjectPath folderPath) {
        // Example: in folder [] with content [x.wrf, a.xsl] and [sub, b.xml], the children are
        // [x.wrf] as a file, if its file type is a process, and [sub] as a folder.
        List<String> folder = folderPath.getProjectSegments();
        Map<List<String>, Boolean> children = new LinkedHashMap<>();
        for (RepositoryPath path : getProject().getAllFilesAndEmptyDirectories()) {
            List<String> segments = path.getPathSegments();
            // Keeps only paths strictly below the folder, by comparing their first folder.size()
            // segments with the folder.
            if (segments.size() > folder.size() && segments.subList(0, folder.size()).equals(folder)) {
                List<String> child = segments.subList(0, folder.size() + 1);
                // something below a process is a private file, so the process itself is a file
                boolean isFolder = segments.size() > child.size()
                        ? !new RepositoryPath(path.getRepository(), projectName, false, child).getFileType().isProcess()
                        : path.isFolder();
                // A child seen several times is a folder only if every sighting says folder; a
                // single file sighting makes it a file. LinkedHashMap keeps the first-seen order.
                children.merge(child, isFolder, (a, b) -> a && b);
            }
        }
        return children.entrySet().stream()
                .map(e -> new ProjectPath(e.getValue(), e.getKey()))
                .collect(Collectors.toList());
    }

    @Override
    public void write(ProjectPath path, InputStream inputStream) throws ProjectException {
        repository.write(toRepositoryPath(path), inputStream);
    }

    @Override
    public void append(ProjectPath path, InputStream inputStream) throws ProjectException {
        repository.append(toRepositoryPath(path), inputStream);
    }

    @Override
    public void create(ProjectPath path) throws ProjectException {
        // Always marks the path as a folder, whatever isDirectory says, so create on a file path
        // makes a folder.
        repository.create(new RepositoryPath(repository.getRepositoryName(), projectName, true, path.getProjectSegments()));
    }

    @Override
    public void delete(ProjectPath path) throws ProjectException {
        repository.delete(toRepositoryPath(path));
    }

    @Override
    public void move(ProjectPath sourcePath, ProjectPath targetPath) throws ProjectException {
        // Passes false, so a move made through the explorer never rewrites references in other
        // files.
        repository.move(toRepositoryPath(sourcePath), toRepositoryPath(targetPath), false);
    }

    @Override
    public void copy(ProjectPath sourcePath, ProjectPath targetPath) throws ProjectException {
        repository.copy(toRepositoryPath(sourcePath), toRepositoryPath(targetPath));
    }

    @Override
    public void exportProjectDescription(OutputStream os) {
        // Copies the stored description bytes, or writes a generated description when the project
        // has none.
        repository.writeDescription(projectName, os);
    }

    @Override
    public void include(ProjectPath path) throws ProjectException {
        repository.include(toRepositoryPath(path));
    }

    @Override
    public void exclude(ProjectPath path) throws ProjectException {
        repository.exclude(toRepositoryPath(path));
    }

    private RepositoryPath toRepositoryPath(ProjectPath path) {
        // The project name given at construction is checked on each call by toFilePath in the
        // repository, not here.
        return new RepositoryPath(repository.getRepositoryName(), projectName, path.isDirectory(), path.getProjectSegments());
    }
}
