/*
 * A FilePath below the repository root whose constructors all normalize the path through
 * PathSegments before storing it, so one location written in different ways is stored as the same
 * string. toRepositoryRelativeFilePath strips the first segment, the repository name, and keeps
 * the folder flag.
 */
package de.lanritro.x4.server.project.repository.internal.beans;

import de.lanritro.x4.server.shared.project.beans.FilePath;
import de.lanritro.x4.server.shared.project.beans.PathSegments;

import java.util.List;
import java.util.Optional;

/**
 * A path below the repository root: "repository/project/path". Leading, trailing and double
 * separators are dropped, so "/0/a.xsl" is "0/a.xsl".
 */
public class X4dbRelativeFilePath extends FilePath {

    public X4dbRelativeFilePath(String path) {
        this(path, false);
    }

    public X4dbRelativeFilePath(String path, boolean isFolder) {
        super(PathSegments.pathSegmentsAsString(PathSegments.toPathSegments(path)), isFolder);
    }

    public X4dbRelativeFilePath(String path, String realPath, boolean isFolder) {
        super(PathSegments.pathSegmentsAsString(PathSegments.toPathSegments(path)), realPath, isFolder);
    }

    /**
     * The same path inside its repository ("0/a/b.xml" gives "a/b.xml"); empty for the repository
     * folder itself and for the root.
     */
    public Optional<RepositoryRelativeFilePath> toRepositoryRelativeFilePath() {
        List<String> segments = getSegments();
        // With fewer than two segments nothing lies inside a repository: "" has no segments and
        // "0" is only the repository itself.
        if (segments.size() < 2) {
            return Optional.empty();
        }
        return Optional.of(new RepositoryRelativeFilePath(
                PathSegments.pathSegmentsAsString(segments.subList(1, segments.size())), isFolder()));
    }
}
