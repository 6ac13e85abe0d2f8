/*
 * Maps a repository entry to a file kind by the ending of its name, with flags for binary content
 * and for processes. valueOf(FilePath) passes the entry's last segment and folder flag to
 * forFileName, which matches the lower-cased ending against the constant names.
 */
package de.lanritro.x4.server.shared.project.beans;

import java.util.Locale;

/**
 * The kind of a repository file, named after its file ending (lower case). Folders are "folder";
 * files with an unknown ending are "other" and count as binary.
 */
public enum FileType {
  /** process */
  wrf(false, true),
  xml(false, false),
  xsl(false, false),
  xslt(false, false),
  xsd(false, false),
  wsdl(false, false),
  properties(false, false),
  txt(false, false),
  /** native adapter definition */
  nad(false, false),
  /** project REST service configuration */
  wsinc(false, false),
  pld(false, false),
  wad(false, false),
  theme(false, false),
  imprint(false, false),
  dpr(false, false),
  schedule(false, false),
  wac(false, false),
  login(false, false),
  profiling(false, false),
  /** adapter usage definition */
  fa(false, false),
  folder(false, false),
  /**
   * other is the only binary kind, and wrf the only process kind.
   */
  other(true, false);

  private final boolean binary;
  private final boolean process;

  FileType(boolean binary, boolean process) {
    this.binary = binary;
    this.process = process;
  }

  public boolean isBinary() {
    return binary;
  }

  public boolean isProcess() {
    return process;
  }

  /**
   * Overloads the enum's own valueOf(String), which still looks up a constant by its exact name.
   */
  public static FileType valueOf(FilePath path) {
    return forFileName(path.getFileName(), path.isFolder());
  }

  /**
   * The ending after the last "." decides, ignoring case; "folder" and "other" are never taken
   * from an ending.
   */
  static FileType forFileName(String fileName, boolean isFolder) {
    if (isFolder) {
      return folder;
    }
    // Locale.ROOT keeps lower-casing independent of the default locale, so "XSL" gives "xsl" under
    // any locale.
    String ending = fileEnding(fileName).toLowerCase(Locale.ROOT);
    for (FileType type : values()) {
      // Skipping folder and other keeps a file named "x.folder" or "x.other" from taking those
      // kinds.
      if (type != folder && type != other && type.name().equals(ending)) {
        return type;
      }
    }
    return other;
  }

  /**
   * "a.b.xsl" gives "xsl"; a name without "." gives "".
   */
  public static String fileEnding(String fileName) {
    int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
    // Example: ".gitignore" has its dot at 0 and gives "gitignore"; "a." gives ""; a null name
    // gives "" as well.
    return dot < 0 ? "" : fileName.substring(dot + 1);
  }
}
