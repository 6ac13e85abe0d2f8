/*
 * A FilePath inside one repository folder. Its one-argument constructor always marks the path as a
 * file, and resolve builds child paths from it.
 */
package de.lanritro.x4.server.project.repository.internal.beans;

import de.lanritro.x4.server.shared.project.beans.FilePath;
import de.lanritro.x4.server.shared.project.beans.PathSegments;

/**
 * A path inside one repository folder: "project/path", or for repository "0" the name of a
 * configuration file, e.g. "tcpstarter.xml".
 */
public class RepositoryRelativeFilePath extends FilePath {

    public RepositoryRelativeFilePath(String path) {
        this(path, false);
    }

    public RepositoryRelativeFilePath(String path, boolean isFolder) {
        super(path, isFolder);
    }

    public RepositoryRelativeFilePath(String path, String realPath, boolean isFolder) {
        super(path, realPath, isFolder);
    }

    /**
     * The path of the given name inside this folder: "a/b" and "c.xml" give "a/b/c.xml".
     */
    public RepositoryRelativeFilePath resolve(String name, boolean isFolder) {
        // Joining with "/" and splitting again through PathSegments gives the same normalized form
        // that X4dbRelativeFilePath uses; for the empty folder the joined string is "/c.xml".
        return new RepositoryRelativeFilePath(
                PathSegments.pathSegmentsAsString(PathSegments.toPathSegments(getPath() + "/" + name)), isFolder);
    }
}
