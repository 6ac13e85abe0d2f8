/*
 * Maps repository-relative FilePath objects onto files under a working directory and reads,
 * writes, appends, copies, moves, deletes and lists them, wrapping IOExceptions in
 * RepositoryException. Every incoming path goes through toAbsolutePath, which prefers the real
 * path over the display path and rejects anything that normalizes to a location outside the
 * working directory. A file may have a sibling folder named after it plus ".virtual". Copy, move
 * and delete carry that folder along with the file, and results built by newInstanceOfTypeT give
 * entries inside such folders a virtual path with the suffix stripped. Reads, writes, copies and
 * single-entry deletes take per-path read or write locks from the shared
 * FileSystemAccessController.
 */
package de.lanritro.x4.server.project.repository;

import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;

import de.lanritro.integration.util.config.X4ConfigFactory;
import de.lanritro.x4.server.exceptions.ProjectException;
import de.lanritro.x4.server.exceptions.RepositoryException;
import de.lanritro.x4.server.shared.algorithms.DebounceExecutor;
import de.lanritro.x4.server.shared.project.beans.FilePath;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * T must offer a public (String, boolean) constructor, and for paths inside a .virtual folder also
 * a (String, String, boolean) constructor; newInstanceOfTypeT builds every returned path
 * reflectively through them.
 */
public class FileSystemAccess<T extends FilePath> implements FolderController<T> {
  private static final Logger LOGGER = LoggerFactory.getLogger(FileSystemAccess.class);

  private final Path workingDirectory;
  private final Class<T> clazz;
  private final FileSystemAccessController filesystemAccessController;

  /**
   * Builds the working directory from the configured repository path plus the given segments in
   * order, e.g. base /data with segments "a" and "b" gives /data/a/b. Any segment that fails the
   * valid-segment pattern throws before a path is set. Without the config value the segments are
   * ignored and the process's current directory is used.
   */
  public FileSystemAccess(Class<T> clazz, String... x4dbPathSegments) {
    this.filesystemAccessController = FileSystemAccessController.INSTANCE;
    this.clazz = clazz;

    String xstoreConfig = X4ConfigFactory.get().getValue("x4.xstore.repositoryPath");
    if (xstoreConfig != null) {
      Path baseX4dbPath = Paths.get(xstoreConfig);

      if (x4dbPathSegments != null) {
        for (String x4dbPathSegment : x4dbPathSegments) {
          if (!RepositoryPath.PATTERN_VALID_PATH_SEGMENT.matcher(x4dbPathSegment).matches()) {
            throw new IllegalArgumentException("Invalid folder name \"" + x4dbPathSegment + "\".");
          }

          baseX4dbPath = baseX4dbPath.resolve(x4dbPathSegment);
        }
      }
      this.workingDirectory = baseX4dbPath;
    } else {
      this.workingDirectory = Paths.get(System.getProperty("user.dir"));
    }
  }

  public Path getWorkingDirectory() {
    return workingDirectory;
  }

  @Override
  public boolean isEmptyDirectory(T path) {
    // Lists the parent of the resolved path, not the path itself, so this reports whether the
    // folder containing the given entry is empty; parentIsVirtualFolderAndIsEmpty relies on this
    // right after the entry was deleted.
    try (Stream<Path> paths = Files.list(toAbsolutePath(path).getParent())) {
      return paths.count() == 0;
    } catch (IOException e) {
      throw new RepositoryException(e);
    }
  }

  @Override
  public InputStream read(T path) {
    return read(toAbsolutePath(path));
  }

  @Override
  public void write(T path, InputStream inputStream) {
    // With no open options, Files.newOutputStream creates the file or truncates an existing one.
    writeWithOpenOptions(path, inputStream);
  }

  @Override
  public void append(T path, InputStream inputStream) {
    // CREATE together with APPEND adds to the end of an existing file, or starts a new one if it
    // is missing.
    writeWithOpenOptions(path, inputStream, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
  }

  @Override
  public boolean exists(T path) {
    return toAbsolutePath(path).toFile().exists();
  }

  @Override
  public void create(T path) {
    create(toAbsolutePath(path));
  }

  /**
   * Missing ancestors are created as well; an existing path is left untouched, even when it is a
   * regular file.
   */
  private void create(Path absolutePath) {
    try {
      if (!Files.exists(absolutePath)) {
        Files.createDirectories(absolutePath);
      }
    } catch (IOException e) {
      throw new RepositoryException(e);
    }
  }

  @Override
  public List<T> delete(T path) {
    // A countdown of 10 allows up to ten further scheduled attempts while content is left over.
    return deleteWithRetry(path, 10);
  }

  /**
   * Deletes a directory tree, or a file together with its .virtual companion folder and then the
   * enclosing .virtual folder if that became empty. When something remains and the countdown is
   * above 0, the same call is handed to a DebounceExecutor with 30-second durations and a
   * countdown one lower. With leftovers at a countdown of 0, an IOException is raised and wrapped
   * in RepositoryException.
   */
  private List<T> deleteWithRetry(T path, int retryCountDown) {
    try {
      Path absolutePath = toAbsolutePath(path);
      DeleteOperation<T> deleteOperation;
      if (Files.isDirectory(absolutePath)) {
        deleteOperation = deleteDirectory(absolutePath);
      } else {
        List<T> deletedFiles = new ArrayList<>();
        boolean filesLeftOver = false;
        // The companion folder goes first; if any of its content survives, the file itself is not
        // deleted, so the pair stays together.
        if (hasVirtualFolder(absolutePath)) {
          Path virtualSourceFolder = getVirtualFolder(absolutePath);
          DeleteOperation<T> deleteDirectoryOperation = deleteDirectory(virtualSourceFolder);
          deletedFiles.addAll(deleteDirectoryOperation.deletedFiles);
          filesLeftOver = deleteDirectoryOperation.filesLeftOver;
        }

        if (!filesLeftOver) {
          filesLeftOver = !tryDelete(path);

          // Only once the file is gone: if it sat in a .virtual folder that is now empty, that
          // folder is removed too.
          if (!filesLeftOver && parentIsVirtualFolderAndIsEmpty(absolutePath.getParent(), path)) {
            Files.delete(absolutePath.getParent());
          }
        }
        // Listed whatever the outcome; filesLeftOver records whether the file actually went.
        deletedFiles.add(path);
        deleteOperation = new DeleteOperation<>(deletedFiles, filesLeftOver);
      }

      if (deleteOperation.filesLeftOver && retryCountDown > 0) {
        new DebounceExecutor(() -> deleteWithRetry(path, retryCountDown - 1),
          Duration.ofSeconds(30), Duration.ofSeconds(30)).debouncedExecute();
      } else if (deleteOperation.filesLeftOver) {
        throw new IOException(absolutePath + " could not be deleted: Some content files are left over.");
      }

      return deleteOperation.deletedFiles;
    } catch (IOException e) {
      throw new RepositoryException(e);
    }
  }

  /**
   * Walks the tree following links and sorts entries in reverse path order, so each child comes
   * before its parent, e.g. a/b/c, then a/b, then a. Each entry becomes a T before deletion
   * because Files.isDirectory needs the entry to still exist. Any entry that tryDelete fails on
   * stays in notDeletedFiles and marks the operation as having leftovers.
   */
  private DeleteOperation<T> deleteDirectory(Path absolutePath) throws IOException {
      try (Stream<Path> paths = Files.walk(absolutePath, FileVisitOption.FOLLOW_LINKS)) {
        List<T> directoryContent = paths
          .sorted(Collections.reverseOrder())
          .map(p -> newInstanceOfTypeT(workingDirectory.relativize(p), Files.isDirectory(p)))
          .collect(Collectors.toList());
        List<T> notDeletedFiles = new ArrayList<>(directoryContent);
        List<T> deletedFiles = directoryContent.stream()
          .filter(this::tryDelete)
          .peek(notDeletedFiles::remove)
          .collect(Collectors.toList());
        return new DeleteOperation<>(deletedFiles, !notDeletedFiles.isEmpty());
    }
  }

  private boolean tryDelete(T path) {
    // Uses the real path when it is set and the display path otherwise, the same choice
    // toAbsolutePath makes.
    Path fileToDelete = resolveInWorkingDirectory(Strings.isNullOrEmpty(path.getRealPath()) ? path.getPath() : path.getRealPath());
    ReentrantReadWriteLock lock = filesystemAccessController.getLockFor(fileToDelete);
    lock.writeLock().lock();
    try {
      // Returns false when the entry is already gone. A non-empty directory falls through to the
      // final false and counts as left over, while other IO failures are logged and also return
      // false.
      return Files.deleteIfExists(fileToDelete);
    } catch (DirectoryNotEmptyException e) {
      // will be handled as left over file
    } catch (IOException e) {
      LOGGER.warn("Can't delete file: {}", e.getMessage());
      return false;
    } finally {
      lock.writeLock().unlock();
    }
    return false;
  }

  /**
   * The .virtual check is on the parent's own name; emptiness comes from isEmptyDirectory, which
   * lists the parent of path.
   */
  private boolean parentIsVirtualFolderAndIsEmpty(Path parentPath, T path) {
    return Files.isDirectory(parentPath)
      && parentPath.getFileName().toString().endsWith(".virtual")
      && isEmptyDirectory(path);
  }

  @Override
  public Map<T, T> copy(T sourcePath, T targetPath) {
    try {
      Path resolvedSourcePath = toAbsolutePath(sourcePath);
      Path resolvedTargetPath = toAbsolutePath(targetPath);
      create(resolvedTargetPath.getParent());

      Map<T, T> copyFiles;
      if (Files.isDirectory(resolvedSourcePath)) {
        // The map includes the source root itself, mapped to the target root, and has no order, so
        // copyFileReplaceExisting creates each target's parents itself.
        Map<Path,Path> copyInstructions = calculateCopiedOrMovedPaths(resolvedSourcePath, resolvedTargetPath);
        copyInstructions.forEach(this::copyFileReplaceExisting);
        copyFiles = absolutePathsToFilePaths(copyInstructions);
      } else {
        copyFiles = new HashMap<>();
        copyFileReplaceExisting(resolvedSourcePath, resolvedTargetPath);
        copyFiles.put(sourcePath, targetPath);

        if (hasVirtualFolder(resolvedSourcePath)) {
          Path virtualSourceFolder = getVirtualFolder(resolvedSourcePath);
          Path virtualTargetFolder = getVirtualFolder(resolvedTargetPath);
          Map<Path,Path> copyInstructions = calculateCopiedOrMovedPaths(virtualSourceFolder, virtualTargetFolder);
          copyInstructions.forEach(this::copyFileReplaceExisting);
          copyFiles.putAll(absolutePathsToFilePaths(copyInstructions));
        }
      }

      return copyFiles;
    } catch (IOException e) {
      throw new RepositoryException(e);
    }
  }

  /**
   * Drops pairs whose source name ends in .virtual, such as the companion folder root, and
   * converts both sides into T relative to the working directory.
   */
  private Map<T, T> absolutePathsToFilePaths(Map<Path, Path> copyInstructions) {
    return copyInstructions.entrySet()
      .stream()
      .filter(this::isNotVirtualFolder)
      .collect(Collectors.toMap(e -> absolutePathToFilePath(e.getKey()), e -> absolutePathToFilePath(e.getValue())));
  }

  private boolean isNotVirtualFolder(Map.Entry<Path, Path> path) {
    return !path.getKey().getFileName().toString().endsWith(".virtual");
  }

  private T absolutePathToFilePath(Path path) {
    Path relativePath = getWorkingDirectory().relativize(path);
    boolean isFolder = Files.isDirectory(path);
    return newInstanceOfTypeT(relativePath, isFolder);
  }

  private boolean hasVirtualFolder(Path path) {
    return Files.isDirectory(getVirtualFolder(path));
  }

  private Path getVirtualFolder(Path path) {
    // E.g. /w/src/A.java gives /w/src/A.java.virtual.
    return path.getParent().resolve(path.getFileName() + ".virtual");
  }

  @Override
  public Map<T, T> move(T sourcePath, T targetPath) {
    try {
      Path resolvedSourcePath = toAbsolutePath(sourcePath);
      Path resolvedTargetPath = toAbsolutePath(targetPath);
      create(resolvedTargetPath.getParent());

      Map<T, T> moveFiles;
      if (resolvedSourcePath.toFile().isDirectory()) {
        Files.createDirectories(resolvedTargetPath);
        Map<Path,Path> calculateCopiedOrMovedPaths = calculateCopiedOrMovedPaths(resolvedSourcePath, resolvedTargetPath);
        doCaseSenstiveRename(resolvedSourcePath, resolvedTargetPath);
        moveFiles = absolutePathsToFilePaths(calculateCopiedOrMovedPaths);

      } else {
        moveFiles = new HashMap<>();
        doCaseSenstiveRename(resolvedSourcePath, resolvedTargetPath);
        moveFiles.put(sourcePath, targetPath);
        if (hasVirtualFolder(resolvedSourcePath)) {
          Path virtualSourceFolder = getVirtualFolder(resolvedSourcePath);
          Path virtualTargetFolder = getVirtualFolder(resolvedTargetPath);
          Map<Path,Path> calculateCopiedOrMovedPaths = calculateCopiedOrMovedPaths(virtualSourceFolder, virtualTargetFolder);
          doCaseSenstiveRename(virtualSourceFolder, virtualTargetFolder);
          moveFiles.putAll(absolutePathsToFilePaths(calculateCopiedOrMovedPaths));
        }
      }

      return moveFiles;
    } catch (IOException e) {
      throw new RepositoryException(e);
    }
  }

  //source and target differ only by case: A.java --> a.java
  private void doCaseSenstiveRename(Path sourcePath, Path targetPath) throws IOException {
    // On file systems that treat both spellings as one name, source and target point at the same
    // entry. Going through a random UUID name in the target folder makes the second move apply the
    // new spelling. Otherwise a single move replaces any existing target.
    if (sourcePath.getFileName().toString().equalsIgnoreCase(targetPath.getFileName().toString())
      && !sourcePath.getFileName().toString().equals(targetPath.getFileName().toString())) {
      Path intermediate = targetPath.getParent().resolve(UUID.randomUUID().toString());
      Files.move(sourcePath, intermediate, StandardCopyOption.REPLACE_EXISTING);
      Files.move(intermediate, targetPath, StandardCopyOption.REPLACE_EXISTING);
    } else {
      Files.move(sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING);
    }
  }

  @Override
  public LocalDateTime getLastModifiedTime(T path) {
    try {
      // Converts with the JVM's default time zone, so the same file time reads differently under
      // another zone.
      return LocalDateTime.ofInstant(Files.getLastModifiedTime(toAbsolutePath(path)).toInstant(), ZoneId.systemDefault());
    } catch (IOException e) {
      throw new RepositoryException(e);
    }
  }

  @Override
  public List<T> list(T path, int maxDepth) {
    Path searchRoot = toAbsolutePath(path);
    if (exists(path)) {
      try (Stream<Path> paths = Files.walk(searchRoot, maxDepth, FileVisitOption.FOLLOW_LINKS)) {
        return paths
          .filter(p -> !searchRoot.equals(p)) // don't list start path
          .map(this::toFilePath)
          .collect(Collectors.toList());
      } catch (IOException e) {
        throw new ProjectException("Could not list content of directory \"" + path + "\".");
      }
    }
    return Collections.emptyList();
  }

  /**
   * Maps every entry under sourceFolder, the root included, to the same relative position under
   * targetFolder, e.g. /s/x/y.txt with target /t gives /t/x/y.txt.
   */
  private Map<Path,Path> calculateCopiedOrMovedPaths(Path sourceFolder, Path targetFolder) throws IOException {
    try (Stream<Path> paths = Files.walk(sourceFolder, FileVisitOption.FOLLOW_LINKS)) {
      return paths
        .collect(Collectors.toMap(
          p -> p,
          p -> targetFolder.resolve(sourceFolder.relativize(p))
        ));
    }
  }

  /**
   * True as soon as any segment ends in .virtual, not only the last one.
   */
  private boolean isVirtualFilePath(Path path) {
    Iterator<Path> iterator = path.iterator();
    boolean isVirtualFolder = false;
    while (iterator.hasNext() && !isVirtualFolder) {
      String segmentName = iterator.next().toString();
      isVirtualFolder = segmentName.endsWith(".virtual");
    }

    return isVirtualFolder;
  }

  /**
   * Strips a trailing .virtual from each segment and joins the segments with "/", e.g.
   * src/A.java.virtual/B.txt becomes src/A.java/B.txt; the pattern is anchored at the end, so only
   * a suffix is removed.
   */
  private String toVirtualFilePath(Path path) {
    StringBuilder virtualPath = new StringBuilder();
    Iterator<Path> iterator = path.iterator();
    while (iterator.hasNext()) {
      String segmentName = iterator.next().toString();

      if (segmentName.endsWith(".virtual")) {
        virtualPath.append(segmentName.replaceFirst(Pattern.quote(".virtual") + "$", ""));
      } else {
        virtualPath.append(segmentName);
      }

      if (iterator.hasNext()) {
        virtualPath.append("/");
      }
    }

   return virtualPath.toString();
  }

  private T toFilePath(Path path) {
    return newInstanceOfTypeT(getWorkingDirectory().relativize(path), Files.isDirectory(path));
  }

  /**
   * A non-empty real path always wins; when both paths are empty, the working directory itself is
   * returned.
   */
  private Path toAbsolutePath(T path) {
    String pathToAbsolute = path.getPath();
    if (!Strings.isNullOrEmpty(path.getRealPath())) {
      pathToAbsolute = path.getRealPath();
    }

    if (Strings.isNullOrEmpty(pathToAbsolute)) {
      return getWorkingDirectory();
    } else {
      return resolveInWorkingDirectory(pathToAbsolute);
    }
  }

  /**
   * Both sides are normalized before the prefix test, so ".." segments are resolved first. With
   * base /w, "../x" normalizes to /x and is rejected. The returned path itself is not normalized.
   */
  private Path resolveInWorkingDirectory(String relativePath) {
    Path base = getWorkingDirectory().normalize();
    if (!base.resolve(relativePath).normalize().startsWith(base)) {
      throw new IllegalArgumentException("Path \"" + relativePath + "\" is outside of the working directory.");
    }
    return getWorkingDirectory().resolve(relativePath);
  }

  /**
   * Locks on the source path. Directories are recreated rather than copied, and files get their
   * target parents created first because instructions arrive in map order.
   */
  private Path copyFileReplaceExisting(Path source, Path target) {
    ReentrantReadWriteLock lock = filesystemAccessController.getLockFor(source);
    lock.writeLock().lock();
    try {
      if (source.toFile().isDirectory()) {
        Files.createDirectories(target);
      } else {
        Files.createDirectories(target.getParent());
        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
      }
    } catch (IOException e) {
      throw new RepositoryException(e);
    } finally {
      lock.writeLock().unlock();
    }

    return target;
  }

  @Override
  public boolean isDirectory(T path) {
    return toAbsolutePath(path).toFile().isDirectory();
  }

  private InputStream read(Path resolvedPath) {
    ReentrantReadWriteLock lock = filesystemAccessController.getLockFor(resolvedPath);
    lock.readLock().lock();
    try {
      return Files.newInputStream(resolvedPath);
    } catch (IOException e) {
      throw new RepositoryException(e);
    } finally {
      lock.readLock().unlock();
    }
  }

  /**
   * Creates parent folders before taking the write lock. The try-with-resources closes the
   * caller's input stream as well as the output, and the lock is held for the whole byte copy.
   */
  private void writeWithOpenOptions(T path, InputStream inputStream, OpenOption...options) {
    Path resolvedPath = toAbsolutePath(path);
    create(resolvedPath.getParent());
    ReentrantReadWriteLock lock = filesystemAccessController.getLockFor(resolvedPath);
    lock.writeLock().lock();

    try (InputStream reader = inputStream; OutputStream writer = Files.newOutputStream(resolvedPath, options)) {
      ByteStreams.copy(reader, writer);
    } catch (IOException e) {
      throw new RepositoryException(e);
    } finally {
      lock.writeLock().unlock();
    }
  }

  /**
   * Paths inside a .virtual folder pass the stripped virtual path first and the on-disk relative
   * path second; other paths pass only the plain path. Any reflective failure, including a missing
   * constructor, is rethrown as an unchecked RuntimeException.
   */
  private T newInstanceOfTypeT(Path path, boolean isFolder) {
    try {
      if (isVirtualFilePath(path)) {
        Constructor<T> constructor = clazz.getConstructor(String.class, String.class, boolean.class);
        return constructor.newInstance(toVirtualFilePath(path), path.toString(), isFolder);
      } else {
       Constructor<T> constructor = clazz.getConstructor(String.class, boolean.class);
       return constructor.newInstance(path.toString(), isFolder);
      }
    } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
      throw new RuntimeException(e.getMessage(), e);
    }
  }

  /**
   * Result of one deletion pass: what was removed and whether anything remained; the list is
   * wrapped read-only.
   */
  private static final class DeleteOperation<T> {
    public final List<T> deletedFiles;
    public final boolean filesLeftOver;

    public DeleteOperation(List<T> deletedFiles, boolean filesLeftOver) {
      this.deletedFiles = Collections.unmodifiableList(deletedFiles);
      this.filesLeftOver = filesLeftOver;
    }
  }
}
