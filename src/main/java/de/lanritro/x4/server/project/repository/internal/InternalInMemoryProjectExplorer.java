/*
 * Serves one project from a map of file contents held in memory, while the Project bean supplies
 * the list of files and empty folders. Reads come from the content map, but existence and folder
 * listings are worked out from the Project's path list. So a path listed there but absent from the
 * map exists and still cannot be read. Every changing operation throws
 * UnsupportedProjectOperationException, and every timestamp is the moment this object was built.
 */
package de.lanritro.x4.server.project.repository.internal;

import de.lanritro.x4.server.exceptions.ProjectException;
import de.lanritro.x4.server.project.ProjectPath;
import de.lanritro.x4.server.project.repository.InternalProjectExplorer;
import de.lanritro.x4.server.project.repository.exception.ProjectPathNotFoundException;
import de.lanritro.x4.server.project.repository.exception.UnsupportedProjectOperationException;
import de.lanritro.x4.server.shared.project.beans.Project;
import de.lanritro.x4.server.shared.project.beans.ProjectDescription;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

/**
 * A project held in memory, e.g. one loaded from a deployed zip. It can only be read.
 */
public class InternalInMemoryProjectExplorer implements InternalProjectExplorer {

    private final Project project;
    private final String version;
    /**
     * Keyed by segment lists, so a lookup relies on List equality: the list ["a", "b.xsl"] finds
     * content stored under any equal list.
     */
    private final Map<List<String>, byte[]> files;
    private final LocalDateTime loaded = LocalDateTime.now();

    /**
     * @param files the content of each file of the project, by its logical segments
     */
    public InternalInMemoryProjectExplorer(Project project, String version, Map<List<String>, byte[]> files) {
        this.project = project;
        this.version = version;
        // A shallow copy, so later puts or removes on the caller's map do not change the files
        // here; the byte arrays themselves are shared.
        this.files = new HashMap<>(files);
    }

    @Override
    public String getProjectName() {
        return project.getName();
    }

    @Override
    public Project getProject() {
        return project;
    }

    /**
     * The time the project was loaded.
     */
    @Override
    public LocalDateTime getLastModifiedTime(ProjectPath path) throws ProjectException {
        requireExisting(path);
        return loaded;
    }

    @Override
    public InputStream read(ProjectPath path) throws ProjectException {
        // Unlike exists, read looks only at the content map, so a listed path with no content
        // gives ProjectPathNotFoundException.
        byte[] content = files.get(path.getProjectSegments());
        if (content == null) {
            throw new ProjectPathNotFoundException("Path \"" + path + "\" does not exist in project " + getProjectName() + ".");
        }
        return new ByteArrayInputStream(content);
    }

    @Override
    public boolean exists(ProjectPath path) {
        List<String> segments = path.getProjectSegments();
        // A path exists when it is a prefix of some listed path, so parent folders count although
        // only files and empty folders are listed. With "a/b/c.xsl" listed, "a", "a/b" and the
        // file all exist. The empty path matches whenever anything is listed.
        return project.getAllFilesAndEmptyDirectories().stream()
                .map(RepositoryPath::getPathSegments)
                .anyMatch(p -> p.size() >= segments.size() && p.subList(0, segments.size()).equals(segments));
    }

    @Override
    public List<ProjectPath> getProjectContent() throws ProjectException {
        return project.getAllFilesAndEmptyDirectories().stream()
                .map(p -> new ProjectPath(p.isFolder(), p.getPathSegments()))
                .collect(Collectors.toList());
    }

    @Override
    public List<ProjectPath> getFolderContent(ProjectPath folderPath) {
        List<String> folder = folderPath.getProjectSegments();
        // Keeps only paths strictly below the folder and cuts each one to a single segment more
        // than the folder. A child is a folder when the listed path went deeper or has no content.
        // With folder "a" and listed "a/b/c.xsl" and "a/d.xsl", the result is folder "a/b" and
        // file "a/d.xsl". distinct drops the repeated children found through several deeper paths.
        return project.getAllFilesAndEmptyDirectories().stream()
                .map(RepositoryPath::getPathSegments)
                .filter(p -> p.size() > folder.size() && p.subList(0, folder.size()).equals(folder))
                .map(p -> new ProjectPath(p.size() > folder.size() + 1 || !files.containsKey(p), p.subList(0, folder.size() + 1)))
                .distinct()
                .collect(Collectors.toList());
    }

    @Override
    public void exportProjectDescription(OutputStream os) {
        try {
            // A new JAXBContext is built on every call. The description combines the version given
            // at construction with the Project's id, type and properties.
            JAXBContext.newInstance(ProjectDescription.class).createMarshaller().marshal(
                    new ProjectDescription(version, project.getProjectId(), project.getProjectType(), project.getProjectProperties()), os);
        } catch (JAXBException e) {
            throw new ProjectException("Could not write the description of project " + getProjectName(), e);
        }
    }

    @Override
    public void write(ProjectPath path, InputStream inputStream) throws ProjectException {
        throw new UnsupportedProjectOperationException();
    }

    @Override
    public void append(ProjectPath path, InputStream inputStream) throws ProjectException {
        throw new UnsupportedProjectOperationException();
    }

    @Override
    public void create(ProjectPath path) throws ProjectException {
        throw new UnsupportedProjectOperationException();
    }

    @Override
    public void delete(ProjectPath path) throws ProjectException {
        throw new UnsupportedProjectOperationException();
    }

    @Override
    public void move(ProjectPath sourcePath, ProjectPath targetPath) throws ProjectException {
        throw new UnsupportedProjectOperationException();
    }

    @Override
    public void copy(ProjectPath sourcePath, ProjectPath targetPath) throws ProjectException {
        throw new UnsupportedProjectOperationException();
    }

    @Override
    public void include(ProjectPath path) throws ProjectException {
        throw new UnsupportedProjectOperationException();
    }

    @Override
    public void exclude(ProjectPath path) throws ProjectException {
        throw new UnsupportedProjectOperationException();
    }

    /**
     * Used only by getLastModifiedTime; read makes its own map lookup instead.
     */
    private void requireExisting(ProjectPath path) {
        if (!exists(path)) {
            throw new ProjectPathNotFoundException("Path \"" + path + "\" does not exist in project " + getProjectName() + ".");
        }
    }
}
