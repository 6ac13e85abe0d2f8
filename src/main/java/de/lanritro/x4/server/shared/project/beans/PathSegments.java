/*
 * Converts between a path string, its list of segments, and the two spellings of a segment list:
 * the logical one that RepositoryPath holds, and the on-disk one in which a process that has
 * children becomes a folder with ".virtual" appended. toPathSegments and pathSegmentsAsString
 * handle strings. The two convert methods work on lists and return new lists, leaving their input
 * unchanged. The class keeps no state and cannot be instantiated.
 */
package de.lanritro.x4.server.shared.project.beans;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Splits and joins paths, and maps the logical ("virtual") path of a private file to the place it
 * lies on disk ("real" path) and back. A process "x.wrf" keeps its private files in the sibling
 * folder "x.wrf.virtual": the virtual path "x.wrf/a.xsl" is the real path "x.wrf.virtual/a.xsl".
 */
public final class PathSegments {

  public static final String VIRTUAL_FOLDER_SUFFIX = ".virtual";

  /**
   * Matches one character, either a forward slash or a backslash, so a mixed path such as "a\b/c"
   * splits like "a/b/c".
   */
  private static final Pattern SEPARATOR = Pattern.compile("[/\\\\]");

  private PathSegments() {
  }

  /**
   * Splits at "/" and "\". Empty segments are dropped, so "/a//b/" gives [a, b] and null or ""
   * gives [].
   */
  public static List<String> toPathSegments(String path) {
    List<String> segments = new ArrayList<>();
    if (path != null) {
      for (String segment : SEPARATOR.split(path)) {
        // Pattern.split already drops trailing empty strings, but a leading or doubled separator
        // still gives empty entries, and this check removes them.
        if (!segment.isEmpty()) {
          segments.add(segment);
        }
      }
    }
    return segments;
  }

  /**
   * Strips ".virtual" from the end of every segment: [p, x.wrf.virtual, a.xsl] gives [p, x.wrf,
   * a.xsl].
   */
  public static List<String> convertRealPathToVirtualPath(List<String> realPathSegments) {
    List<String> virtualPath = new ArrayList<>(realPathSegments.size());
    for (String segment : realPathSegments) {
      // Only a suffix at the very end counts, and it is stripped from any segment, process or not:
      // a folder "notes.virtual" in the middle of a path also becomes "notes".
      if (segment.endsWith(VIRTUAL_FOLDER_SUFFIX)) {
        virtualPath.add(segment.substring(0, segment.length() - VIRTUAL_FOLDER_SUFFIX.length()));
      } else {
        virtualPath.add(segment);
      }
    }
    return virtualPath;
  }

  /**
   * Every segment but the last that names a process gets ".virtual", because only a folder can
   * have content: [p, x.wrf, a.xsl] gives [p, x.wrf.virtual, a.xsl], while [p, x.wrf] stays.
   */
  public static List<String> convertVirtualPathToRealPath(List<String> virtualPathSegments) {
    List<String> realPath = new ArrayList<>(virtualPathSegments.size());
    for (int i = 0; i < virtualPathSegments.size(); i++) {
      String segment = virtualPathSegments.get(i);
      // The last segment never gets the suffix, so the process file keeps its own name and only
      // the folder of its private files is renamed.
      boolean hasChildren = i < virtualPathSegments.size() - 1;
      // The segment is classed as a file (false), so only a name that marks a process gets the
      // suffix; other folders pass through unchanged.
      if (hasChildren && FileType.forFileName(segment, false).isProcess()) {
        realPath.add(segment + VIRTUAL_FOLDER_SUFFIX);
      } else {
        realPath.add(segment);
      }
    }
    return realPath;
  }

  /**
   * Joins with "/": [a, b] gives "a/b", [] gives "".
   */
  public static String pathSegmentsAsString(List<String> pathSegments) {
    // A null list joins like an empty one and gives "".
    return String.join("/", pathSegments == null ? Collections.emptyList() : pathSegments);
  }
}
