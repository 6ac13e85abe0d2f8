/*
 * Filters a project listing in two passes over the same input. The first pass collects the
 * segments of every file and every proper ancestor of any entry; the second keeps all files and
 * only those folders that are neither such an ancestor nor equal in segments to a file.
 */
package de.lanritro.x4.server.shared.project;

import de.lanritro.x4.server.shared.project.beans.FilePath;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reduces a full listing of a project to the paths a project shows.
 */
public class FilePaths {

  public enum LookupMode {
    /**
     * Files and empty folders only. A folder with anything below it is left out, and so is a
     * folder with the path of a file (the private folder "x.virtual" of file "x").
     */
    PREFER_LEAVES
  }

  /**
   * The result is a new, changeable set.
   */
  public <T extends FilePath> Set<T> getProjectPaths(List<T> paths, LookupMode lookupMode) {
    // Segment lists compare by content, so a folder and a file with the same segments match here.
    Set<List<String>> filePaths = new HashSet<>();
    Set<List<String>> parentPaths = new HashSet<>();
    for (T path : paths) {
      List<String> segments = path.getSegments();
      if (!path.isFolder()) {
        filePaths.add(segments);
      }
      for (int i = 0; i < segments.size(); i++) {
        // subList(0, i) for i below size adds every proper prefix, including [] for the root; e.g.
        // a/b/c adds [], [a] and [a, b].
        parentPaths.add(segments.subList(0, i));
      }
    }

    // A HashSet of T relies on FilePath equality, so two entries with equal segments and folder
    // flag but different real paths end up as one.
    Set<T> projectPaths = new HashSet<>();
    for (T path : paths) {
      List<String> segments = path.getSegments();
      // Example: folder a, file a/x and folder b keep a/x and b; a is dropped as an ancestor of
      // a/x.
      if (!path.isFolder() || (!parentPaths.contains(segments) && !filePaths.contains(segments))) {
        projectPaths.add(path);
      }
    }
    return projectPaths;
  }
}
