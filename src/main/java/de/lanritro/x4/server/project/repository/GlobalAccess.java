/*
 * Resolves paths given relative to the X4db root, whose first segment names a repository and whose
 * second names a project, to the right backend. Paths with fewer than three segments go straight
 * to the file system. Those under ServerConfiguration.REPOSITORY_NAME go to ServerConfiguration,
 * and the rest go to the project's ProjectExplorer from the RepositoryRegistry, with the leading
 * two segments stripped. It also gathers every process file across all projects.
 */
package de.lanritro.x4.server.project.repository;

import com.google.common.base.Strings;

import de.lanritro.x4.server.project.ProjectExplorer;
import de.lanritro.x4.server.project.ProjectExplorerProvider;
import de.lanritro.x4.server.project.ProjectPath;
import de.lanritro.x4.server.project.repository.exception.ProjectPathNotFoundException;
import de.lanritro.x4.server.project.repository.internal.beans.X4dbRelativeFilePath;
import de.lanritro.x4.server.shared.project.beans.FilePath;
import de.lanritro.x4.server.shared.project.beans.FileType;
import de.lanritro.x4.server.shared.project.beans.Project;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class GlobalAccess implements ProjectExplorerProvider {

    public static final GlobalAccess INSTANCE = new GlobalAccess();
    /**
     * Matches "log.xml", or "log-" plus up to five digits and ".xml", e.g. "log-12.xml"; zero
     * digits is allowed, so "log-.xml" matches too.
     */
    private static final String LOG_FILENAME_PATTERN = "^log\\.xml$|^log-[0-9]{0,5}\\.xml$";

    /**
     * Reads the file system directly; used for paths too short to reach inside a project.
     */
    private final FolderController<X4dbRelativeFilePath> fileSystemExplorer = new FileSystemAccess<>(
            X4dbRelativeFilePath.class);

    private GlobalAccess() {
    }

    @Deprecated
    public List<X4dbRelativeFilePath> listAll(X4dbRelativeFilePath path) {
        return fileSystemExplorer.list(path, Integer.MAX_VALUE);
    }

    /**
     * Collects the files and empty folders of every project known to Projects and keeps those
     * whose FileType is a process.
     */
    public List<X4dbRelativeFilePath> getAllProcesses() {
        return getProjectsContent()
                .stream()
                .filter(this::isProcess)
                .collect(Collectors.toList());
    }

    @Deprecated
    public boolean exists(X4dbRelativeFilePath path) {
        // This check must come first: the repository and project lookups below index segments 0
        // and 1, which a shorter path lacks.
        if (isDirectFileSystemAccess(path)) {
            return fileSystemExplorer.exists(path);
        }
        if (isServerConfiguration(path)) {
            return path.toRepositoryRelativeFilePath()
                    .map(ServerConfiguration.INSTANCE::exists)
                    .orElse(false);
        }
        // A ProjectPath carries a folder flag, so both the file form and the folder form are
        // tried.
        ProjectExplorer projectExplorer = get(getRepositoryName(path), getProjectName(path));
        return projectExplorer.exists(toProjectPath(path, false))
                || projectExplorer.exists(toProjectPath(path, true));
    }

    @Deprecated
    public InputStream read(X4dbRelativeFilePath path) {
        if (isDirectFileSystemAccess(path)) {
            return fileSystemExplorer.read(path);
        }
        if (isServerConfiguration(path)) {
            return path.toRepositoryRelativeFilePath()
                    .map(ServerConfiguration.INSTANCE::read)
                    .orElseThrow(() -> new ProjectPathNotFoundException("Path \"" + path.getPath() + "\" does not exist."));
        }
        // Only the file form is read here.
        return get(getRepositoryName(path), getProjectName(path)).read(toProjectPath(path, false));
    }

    public ProjectExplorer get(String repository, String project) {
        // Throws only when both names are null or empty; the server configuration repository is
        // returned whatever project name is given.
        if (Strings.isNullOrEmpty(repository) && Strings.isNullOrEmpty(project)) {
            throw new IllegalArgumentException();
        }
        if (ServerConfiguration.REPOSITORY_NAME.equals(repository)) {
            return ServerConfiguration.INSTANCE;
        }
        return RepositoryRegistry
                .getInstance()
                .getRepository(repository)
                .getProjectExplorer(project);
    }

    private boolean isProcess(FilePath path) {
        return FileType.valueOf(path).isProcess();
    }

    private <T extends FilePath> boolean isTemplate(T path) {
        String fileName = path.getFileName();
        // Template files are recognised by a "ccl_" or "cch_" name prefix.
        return fileName.startsWith("ccl_") || fileName.startsWith("cch_");
    }

    private <T extends FilePath> boolean isLogFile(T path) {
        return Pattern.matches(LOG_FILENAME_PATTERN, path.getFileName());
    }

    private boolean isDirectFileSystemAccess(FilePath path) {
        // Example: "repo/proj" has two segments and is handled directly, while "repo/proj/a.xml"
        // has three and is routed to the project.
        return path.getSegments().size() < 3;
    }

    private String getRepositoryName(FilePath path) {
        return path.getSegments().get(0);
    }

    private String getProjectName(FilePath path) {
        return path.getSegments().get(1);
    }

    /**
     * Drops the repository and project segments: ["repo","proj","a","b.xml"] becomes
     * ["a","b.xml"].
     */
    private ProjectPath toProjectPath(FilePath path, boolean isDirectory) {
        List<String> pathSegments = path.getSegments();
        return new ProjectPath(isDirectory, pathSegments.subList(2, pathSegments.size()));
    }

    private boolean isServerConfiguration(X4dbRelativeFilePath path) {
        return getRepositoryName(path).equals(ServerConfiguration.REPOSITORY_NAME);
    }

    private List<X4dbRelativeFilePath> getProjectsContent() {
        // Converts each project's paths to X4db-relative form, so they carry their repository and
        // project prefixes.
        return Projects
                .getProjects()
                .stream()
                .map(InternalProjectExplorer::getProject)
                .map(Project::getAllFilesAndEmptyDirectories)
                .flatMap(Collection::stream)
                .map(e -> new X4dbRelativeFilePath(e.toX4dbPathString(), e.isFolder()))
                .collect(Collectors.toList());
    }
}
