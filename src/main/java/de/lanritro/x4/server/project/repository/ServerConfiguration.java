/*
 * Gives access to the files of repository folder "0" in two ways. The first is direct, by
 * repository-relative path: reading and writing files and finding the web-service documents and
 * adapter definitions. The second is as a ProjectExplorer whose project paths map onto the same
 * folder. All access goes through one FileSystemAccess bound to "0". On the ProjectExplorer side
 * each ProjectPath is converted to a RepositoryRelativeFilePath first. Reading, timestamps,
 * deleting, moving and copying check that the path exists and otherwise throw
 * ProjectPathNotFoundException, while writing, appending and creating make no such check.
 */
package de.lanritro.x4.server.project.repository;

import de.lanritro.integration.repository.DocumentNotFoundException;
import de.lanritro.x4.server.exceptions.ProjectException;
import de.lanritro.x4.server.project.ProjectExplorer;
import de.lanritro.x4.server.project.ProjectPath;
import de.lanritro.x4.server.project.repository.exception.ProjectPathNotFoundException;
import de.lanritro.x4.server.project.repository.internal.beans.RepositoryRelativeFilePath;
import de.lanritro.x4.server.shared.project.FilePaths;
import de.lanritro.x4.server.shared.project.beans.PathSegments;

import java.io.InputStream;
import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Repository "0": the configuration files of the server (e.g. "tcpstarter.xml",
 * "fa_definitions.xml"). It has no projects; as a ProjectExplorer its paths are relative to the
 * repository folder.
 */
public final class ServerConfiguration implements ProjectExplorer {

    /**
     * The single shared instance; the constructor is private.
     */
    public static final ServerConfiguration INSTANCE = new ServerConfiguration();

    /**
     * The same name that RepositoryRegistry skips when it lists folder repositories.
     */
    static final String REPOSITORY_NAME = "0";

    /** The folder of the WS2 starter's service documents ("*.xml"). */
    private static final String WEB_SERVICE_FOLDER = "wsstarter2";

    /** Adapter definitions are the files "fa_definitions*.xml" of the repository folder. */
    private static final String ADAPTER_DEFINITIONS_PREFIX = "fa_definitions";

    /**
     * Bound to REPOSITORY_NAME; every file operation of this class goes through this one object.
     */
    private final FileSystemAccess<RepositoryRelativeFilePath> files = new FileSystemAccess<>(RepositoryRelativeFilePath.class,
            REPOSITORY_NAME);

    private ServerConfiguration() {
    }

    public boolean exists(RepositoryRelativeFilePath path) {
        return files.exists(path);
    }

    /**
     * @throws DocumentNotFoundException if there is no such file
     */
    public InputStream read(RepositoryRelativeFilePath path) {
        // A folder is reported as missing too, so callers get DocumentNotFoundException instead of
        // an attempt to read a directory.
        if (!files.exists(path) || files.isDirectory(path)) {
            throw new DocumentNotFoundException("Document \"" + REPOSITORY_NAME + "/" + path.getPath() + "\" does not exist.");
        }
        return files.read(path);
    }

    public void write(RepositoryRelativeFilePath path, InputStream inputStream) {
        files.write(path, inputStream);
    }

    /**
     * The service documents of the WS2 starter: the "*.xml" files in "wsstarter2".
     */
    public List<RepositoryRelativeFilePath> getWebServiceConfigurations() {
        // Depth 1 keeps only the direct children of "wsstarter2", so files in its subfolders are
        // left out; sorting by path gives a fixed order, e.g. a.xml before b.xml.
        return files.list(new RepositoryRelativeFilePath(WEB_SERVICE_FOLDER, true), 1).stream()
                .filter(p -> !p.isFolder() && p.getFileName().endsWith(".xml"))
                .sorted(Comparator.comparing(RepositoryRelativeFilePath::getPath))
                .collect(Collectors.toList());
    }

    /**
     * The files "fa_definitions*.xml" of the repository folder.
     */
    public List<RepositoryRelativeFilePath> getAdapterDefinitions() {
        // Lists the repository folder itself at depth 1. "fa_definitions.xml" and
        // "fa_definitions_extra.xml" both match. "my_fa_definitions.xml" does not, and neither
        // does a folder named "fa_definitions.xml".
        return files.list(new RepositoryRelativeFilePath("", true), 1).stream()
                .filter(p -> !p.isFolder() && p.getFileName().startsWith(ADAPTER_DEFINITIONS_PREFIX)
                        && p.getFileName().endsWith(".xml"))
                .sorted(Comparator.comparing(RepositoryRelativeFilePath::getPath))
                .collect(Collectors.toList());
    }

    // ProjectExplorer, with paths relative to the repository folder

    @Override
    public String getProjectName() {
        // The project name is the repository name, because the whole folder acts as one project.
        return REPOSITORY_NAME;
    }

    @Override
    public LocalDateTime getLastModifiedTime(ProjectPath path) throws ProjectException {
        requireExisting(path);
        return files.getLastModifiedTime(toFilePath(path));
    }

    @Override
    public InputStream read(ProjectPath path) throws ProjectException {
        requireExisting(path);
        return files.read(toFilePath(path));
    }

    @Override
    public boolean exists(ProjectPath path) {
        // Unlike read(RepositoryRelativeFilePath), this check does not reject folders, so
        // requireExisting accepts both files and folders.
        return files.exists(toFilePath(path));
    }

    @Override
    public List<ProjectPath> getProjectContent() throws ProjectException {
        // The whole folder is listed without a depth limit, and FilePaths reduces the list in
        // PREFER_LEAVES mode before it is converted and sorted.
        return toProjectPaths(new FilePaths().getProjectPaths(files.list(new RepositoryRelativeFilePath("", true)),
                FilePaths.LookupMode.PREFER_LEAVES));
    }

    @Override
    public List<ProjectPath> getFolderContent(ProjectPath folderPath) {
        // Only the direct children of the folder are listed; no existence check is made here.
        return toProjectPaths(files.list(toFilePath(folderPath), 1));
    }

    @Override
    public void write(ProjectPath path, InputStream inputStream) throws ProjectException {
        files.write(toFilePath(path), inputStream);
    }

    @Override
    public void append(ProjectPath path, InputStream inputStream) throws ProjectException {
        files.append(toFilePath(path), inputStream);
    }

    @Override
    public void create(ProjectPath path) throws ProjectException {
        files.create(toFilePath(path));
    }

    @Override
    public void delete(ProjectPath path) throws ProjectException {
        requireExisting(path);
        files.delete(toFilePath(path));
    }

    @Override
    public void move(ProjectPath sourcePath, ProjectPath targetPath) throws ProjectException {
        requireExisting(sourcePath);
        files.move(toFilePath(sourcePath), toFilePath(targetPath));
    }

    @Override
    public void copy(ProjectPath sourcePath, ProjectPath targetPath) throws ProjectException {
        requireExisting(sourcePath);
        files.copy(toFilePath(sourcePath), toFilePath(targetPath));
    }

    /**
     * Calls the ProjectExplorer exists, so the path is converted exactly as it is for the
     * operation that follows.
     */
    private void requireExisting(ProjectPath path) {
        if (!exists(path)) {
            throw new ProjectPathNotFoundException("Path \"" + REPOSITORY_NAME + "/" + path.toProjectPath() + "\" does not exist.");
        }
    }

    private RepositoryRelativeFilePath toFilePath(ProjectPath path) {
        // The first argument keeps the path as the caller gave it; the second is built from the
        // segments after convertVirtualPathToRealPath, so virtual segments are replaced before
        // FileSystemAccess sees them.
        return new RepositoryRelativeFilePath(path.toProjectPath(),
                PathSegments.pathSegmentsAsString(PathSegments.convertVirtualPathToRealPath(path.getProjectSegments())),
                path.isDirectory());
    }

    private static List<ProjectPath> toProjectPaths(java.util.Collection<RepositoryRelativeFilePath> paths) {
        // Sorting by project path gives callers an alphabetical order, whatever order
        // FileSystemAccess lists in.
        return paths.stream()
                .map(p -> new ProjectPath(p.isFolder(), p.getSegments()))
                .sorted(Comparator.comparing(ProjectPath::toProjectPath))
                .collect(Collectors.toList());
    }
}
