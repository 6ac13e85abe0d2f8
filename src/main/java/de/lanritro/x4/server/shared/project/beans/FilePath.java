/*
 * Base of the path beans: it stores the path text, an optional real path and a folder flag, and
 * derives segments, file name and parent from the text on every call. Equality and hashing use the
 * derived segments, so two texts that split into the same segments count as one path.
 */
package de.lanritro.x4.server.shared.project.beans;

import java.util.List;

/**
 * A relative path with "/" between its segments, of a file or a folder. The path is the logical
 * ("virtual") one. The real path, when set, says where a private file lies on disk (below
 * "x.virtual/"); it is null otherwise. Two paths are equal when class, segments and folder flag
 * are equal; the real path does not count.
 */
public abstract class FilePath {

  private final String path;
  private final String realPath;
  private final boolean folder;

  protected FilePath(String path, boolean isFolder) {
    this(path, null, isFolder);
  }

  protected FilePath(String path, String realPath, boolean isFolder) {
    // null becomes "", so getPath and toString never return null.
    this.path = path == null ? "" : path;
    this.realPath = realPath;
    this.folder = isFolder;
  }

  public String getPath() {
    return path;
  }

  public String getRealPath() {
    return realPath;
  }

  public boolean isFolder() {
    return folder;
  }

  public List<String> getSegments() {
    // Recomputed from the text on every call; nothing is cached.
    return PathSegments.toPathSegments(path);
  }

  /**
   * The last segment, or "" for an empty path.
   */
  public String getFileName() {
    List<String> segments = getSegments();
    return segments.isEmpty() ? "" : segments.get(segments.size() - 1);
  }

  /**
   * All segments but the last; [] for a path of one segment or none.
   */
  public List<String> getParentPathSegments() {
    List<String> segments = getSegments();
    // Example: "a/b/c" gives [a, b].
    return segments.isEmpty() ? segments : segments.subList(0, segments.size() - 1);
  }

  @Override
  public int hashCode() {
    // Combines the segment hash with the folder flag, in step with equals; the real path is left
    // out of both.
    return getSegments().hashCode() * 31 + (folder ? 1 : 0);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    // Comparing classes means two different subclasses with the same path and flag are never
    // equal.
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    FilePath other = (FilePath) obj;
    return folder == other.folder && getSegments().equals(other.getSegments());
  }

  @Override
  public String toString() {
    return path;
  }
}
