/*
 * Immutable value naming a file or folder inside a project by its logical segments plus a
 * directory flag; the constructors accept a segment list, a "/"-separated string or an x4db URL.
 * Equality and hashing use both the segments and the flag, so the same segments as a file and as a
 * folder are different paths. All string forms are built from the segments through PathSegments.
 */
package de.lanritro.x4.server.project;

import de.lanritro.integration.urlhandlers.x4db.URLX4dbClient;
import de.lanritro.x4.server.shared.project.beans.FileType;
import de.lanritro.x4.server.shared.project.beans.PathSegments;

import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A file or folder inside a project, by its logical ("virtual") segments: the private file "a.xsl"
 * of process "x.wrf" is [x.wrf, a.xsl]. No segments means the project folder.
 */
public class ProjectPath {

    private final boolean directory;
    private final List<String> projectSegments;

    public ProjectPath(boolean isDirectory, List<String> projectSegments) {
        this.directory = isDirectory;
        // Copies the given list and wraps it unmodifiable, so neither the caller's later changes
        // nor users of getProjectSegments can alter this path.
        this.projectSegments = Collections.unmodifiableList(new ArrayList<>(projectSegments));
    }

    /**
     * @param path segments separated by "/" (or "\"), e.g. "folder/x.wrf"
     */
    public ProjectPath(boolean isDirectory, String path) {
        this(isDirectory, PathSegments.toPathSegments(path));
    }

    /**
     * The file an x4db URL names: "x4db:/repository/project/a/b.xml" gives [a, b.xml].
     *
     * @throws IllegalArgumentException if the URL is no valid URI
     */
    public ProjectPath(URL x4dbUrl) {
        this(false, projectPart(x4dbUrl));
    }

    private static List<String> projectPart(URL x4dbUrl) {
        try {
            List<String> segments = PathSegments.toPathSegments(URLX4dbClient.decodeX4dbUrlToPath(x4dbUrl));
            // Drops the first two decoded segments, repository and project; fewer than two
            // segments give the project folder. subList is only a view, but the constructor's copy
            // detaches it from the decoded list.
            return segments.size() < 2 ? Collections.emptyList() : segments.subList(2, segments.size());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Not a valid x4db URL: " + x4dbUrl, e);
        }
    }

    public List<String> getProjectSegments() {
        return projectSegments;
    }

    public boolean isDirectory() {
        return directory;
    }

    /**
     * The last segment, or "" for the project folder.
     */
    public String getFileName() {
        return projectSegments.isEmpty() ? "" : projectSegments.get(projectSegments.size() - 1);
    }

    /**
     * The text after the last "." of the file name, or "".
     */
    public String getFileEnding() {
        return FileType.fileEnding(getFileName());
    }

    /**
     * The segments joined with "/", e.g. "folder/x.wrf".
     */
    public String toProjectPath() {
        return PathSegments.pathSegmentsAsString(projectSegments);
    }

    @Override
    public int hashCode() {
        // Combines the segments' hash with 1 for a folder or 0 for a file, matching equals, which
        // compares both.
        return projectSegments.hashCode() * 31 + (directory ? 1 : 0);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Compares classes exactly, so an instance of a subclass never equals a ProjectPath.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ProjectPath other = (ProjectPath) obj;
        return directory == other.directory && projectSegments.equals(other.projectSegments);
    }

    @Override
    public String toString() {
        return toProjectPath();
    }
}
