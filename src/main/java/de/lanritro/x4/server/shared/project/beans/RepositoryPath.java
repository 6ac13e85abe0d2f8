/*
 * Immutable address of a file or folder inside a project: repository name, project name, a folder
 * flag and the logical segments below the project. The string forms build on each other.
 * toProjectPathString joins the segments, toRepositoryPathString puts the project in front,
 * toX4dbPathString the repository, and toX4dbUrl adds the x4db scheme. getParent and
 * getParentProcess derive new instances by cutting the segment list. Equality covers all four
 * parts.
 */
package de.lanritro.x4.server.shared.project.beans;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * A file or folder in a project of a repository: <root>/<repository>/<project>/<path>. The path
 * segments are the logical ("virtual") ones, so the private file "a.xsl" of the process "x.wrf"
 * is [x.wrf, a.xsl]. No segments means the project folder itself.
 */
public class RepositoryPath {

  /**
   * A repository, project or folder name: not empty, not "." or "..", and without / \ : * ? " < >
   * | or control characters.
   */
  public static final Pattern PATTERN_VALID_PATH_SEGMENT = Pattern.compile("^(?!\\.{1,2}$)[^/\\\\:*?\"<>|\\x00-\\x1F]+$");

  private final String repository;
  private final String project;
  /**
   * isFolder and isDirectory both answer from this one flag.
   */
  private final boolean folder;
  private final List<String> pathSegments;

  public RepositoryPath(String repository, String project, boolean isFolder, List<String> pathSegments) {
    this.repository = repository;
    this.project = project;
    this.folder = isFolder;
    // Copied and wrapped, so neither the caller's list nor a caller of getPathSegments() can
    // change the segments; a null list throws here.
    this.pathSegments = Collections.unmodifiableList(new ArrayList<>(pathSegments));
  }

  public RepositoryPath(String repository, String project, boolean isFolder, String... pathSegments) {
    // With no varargs this addresses the project folder itself; the delegated constructor copies
    // the array's list view.
    this(repository, project, isFolder, Arrays.asList(pathSegments));
  }

  public String getRepository() {
    return repository;
  }

  public String getProject() {
    return project;
  }

  /**
   * The segments below the project.
   */
  public List<String> getPathSegments() {
    return pathSegments;
  }

  public boolean isFolder() {
    return folder;
  }

  public boolean isDirectory() {
    return folder;
  }

  /**
   * The last segment, or "" for the project folder.
   */
  public String getFileName() {
    // For the project folder the name is "", so getFileEnding and getFileType then work on an
    // empty name.
    return pathSegments.isEmpty() ? "" : pathSegments.get(pathSegments.size() - 1);
  }

  /**
   * The text after the last "." of the file name, or "".
   */
  public String getFileEnding() {
    return FileType.fileEnding(getFileName());
  }

  public FileType getFileType() {
    return FileType.forFileName(getFileName(), folder);
  }

  /**
   * The folder that holds this path, or null for the project folder itself.
   */
  public RepositoryPath getParent() {
    if (pathSegments.isEmpty()) {
      return null;
    }
    // The parent is always marked as a folder; for a top-level entry such as [a.xsl] it is the
    // project folder with no segments.
    return new RepositoryPath(repository, project, true, pathSegments.subList(0, pathSegments.size() - 1));
  }

  /**
   * The nearest enclosing process of a private file: [x.wrf, sub, a.xsl] gives [x.wrf]. Empty for
   * a file that no process encloses.
   */
  public Optional<RepositoryPath> getParentProcess() {
    // The loop starts one before the last segment, so a path is never its own parent process:
    // [x.wrf] alone gives empty, while [x.wrf, sub, a.xsl] checks sub and then x.wrf. Each
    // candidate is classed as a file name, and the innermost match wins.
    for (int i = pathSegments.size() - 2; i >= 0; i--) {
      if (FileType.forFileName(pathSegments.get(i), false).isProcess()) {
        // The process comes back as a file, with the segments up to and including the match.
        return Optional.of(new RepositoryPath(repository, project, false, pathSegments.subList(0, i + 1)));
      }
    }
    return Optional.empty();
  }

  /**
   * "path/below/project", "" for the project folder.
   */
  public String toProjectPathString() {
    return PathSegments.pathSegmentsAsString(pathSegments);
  }

  /**
   * "project/path/below/project".
   */
  public String toRepositoryPathString() {
    // For [x.wrf, a.xsl] in project P this gives "P/x.wrf/a.xsl"; with no segments it gives just
    // "P", without a trailing slash.
    return pathSegments.isEmpty() ? project : project + "/" + toProjectPathString();
  }

  /**
   * "repository/project/path/below/project".
   */
  public String toX4dbPathString() {
    return repository + "/" + toRepositoryPathString();
  }

  /**
   * x4db:/repository/project/path; needs the x4db URL handler.
   */
  public URL toX4dbUrl() {
    try {
      // With repository R this gives "x4db:/R/P/x.wrf/a.xsl". If no handler for the scheme is
      // registered, the URL constructor throws MalformedURLException, which is reported as
      // IllegalStateException.
      return new URL("x4db:/" + toX4dbPathString());
    } catch (MalformedURLException e) {
      throw new IllegalStateException("No x4db URL for " + toX4dbPathString(), e);
    }
  }

  @Override
  public int hashCode() {
    return Objects.hash(repository, project, folder, pathSegments);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    RepositoryPath other = (RepositoryPath) obj;
    // The folder flag counts, so a file and a folder with the same segments are different keys;
    // hashCode hashes the same four fields.
    return folder == other.folder
      && Objects.equals(repository, other.repository)
      && Objects.equals(project, other.project)
      && pathSegments.equals(other.pathSegments);
  }

  @Override
  public String toString() {
    return toX4dbPathString();
  }
}
