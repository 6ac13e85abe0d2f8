/*
 * Holds one project as a repository read it: identity, type, properties and a flat list of its
 * files and empty folders as RepositoryPath values. The list is copied once in the constructor and
 * only ever handed out read-only. The path-scoped getter filters that list by segment prefix and
 * ignores repository and project names.
 */
package de.lanritro.x4.server.shared.project.beans;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * A project of a repository as the repository read it: name, id, type, properties and its files
 * and empty folders (logical paths, private files included).
 */
public class Project {

  private final String repository;
  private final String name;
  private final UUID projectId;
  private final ProjectType projectType;
  private final ProjectProperties projectProperties;
  private final List<RepositoryPath> filesAndEmptyDirectories;

  public Project(String repository, String name, UUID projectId, ProjectType projectType,
    ProjectProperties projectProperties, List<RepositoryPath> filesAndEmptyDirectories) {
    this.repository = repository;
    this.name = name;
    this.projectId = projectId;
    this.projectType = projectType;
    this.projectProperties = projectProperties;
    // The copy cuts the link to the caller's list, and the unmodifiable wrapper means
    // getAllFilesAndEmptyDirectories() returns a list callers cannot change; a null argument
    // throws here.
    this.filesAndEmptyDirectories = Collections.unmodifiableList(new ArrayList<>(filesAndEmptyDirectories));
  }

  public String getRepository() {
    return repository;
  }

  public String getName() {
    return name;
  }

  public UUID getProjectId() {
    return projectId;
  }

  public ProjectType getProjectType() {
    return projectType;
  }

  public ProjectProperties getProjectProperties() {
    return projectProperties;
  }

  public List<RepositoryPath> getAllFilesAndEmptyDirectories() {
    return filesAndEmptyDirectories;
  }

  /**
   * The given path itself and everything below it: for [x.wrf] that is x.wrf and its private
   * files [x.wrf, ...].
   */
  public List<RepositoryPath> getAllFilesAndEmptyDirectories(RepositoryPath path) {
    // Only the segments of the given path are compared; its repository, project and folder flag
    // play no part. An empty path, the project folder, matches every entry.
    List<String> prefix = path.getPathSegments();
    // Segments are compared whole, so [x.wrf] matches [x.wrf, a.xsl] but not [x.wrfa]. The size
    // check keeps subList from throwing on shorter entries. Every call builds a new list in the
    // stored order.
    return filesAndEmptyDirectories.stream()
      .filter(p -> p.getPathSegments().size() >= prefix.size()
        && p.getPathSegments().subList(0, prefix.size()).equals(prefix))
      .collect(Collectors.toList());
  }

  @Override
  public String toString() {
    return "Project [repository=" + repository + ", name=" + name + ", type=" + projectType + "]";
  }
}
