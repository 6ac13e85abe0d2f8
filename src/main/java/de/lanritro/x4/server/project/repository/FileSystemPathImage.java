/*
 * Keeps an in-memory image of each project's files, keyed by repository and project, so callers
 * can list project contents without walking the disk each time. Full scans fill the image through
 * FileSystemAccess and FilePaths, and the repository listener callbacks patch it after writes,
 * imports, copies, moves and deletes. A Scan per project records when its image last changed.
 * Readers get a copy of the set plus a cloned Scan, and isCurrent compares that Scan's time with
 * the stored one to tell whether their copy is stale. All access to the two maps goes through one
 * read-write lock.
 */
package de.lanritro.x4.server.project.repository;

import com.google.common.base.Stopwatch;
import com.rits.cloning.Cloner;

import de.lanritro.x4.server.bootstrap.BootstrapListenerAdapter;
import de.lanritro.x4.server.project.repository.internal.beans.ProjectRelativeFilePath;
import de.lanritro.x4.server.shared.algorithms.DebounceExecutor;
import de.lanritro.x4.server.shared.project.FilePaths;
import de.lanritro.x4.server.shared.project.beans.Project;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import java.io.InputStream;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileSystemPathImage extends BootstrapListenerAdapter implements RepositoryListener {
    /**
     * Single shared instance; the constructor is private, and serverStarted registers this object
     * with the RepositoryRegistry.
     */
    public final static FileSystemPathImage INSTANCE = new FileSystemPathImage();

    private static final Cloner CLONER = Cloner.standard();
    private static final Logger LOGGER = LoggerFactory.getLogger(FileSystemPathImage.class);

    /**
     * Project image per Scan key. The set holds leaf entries, meaning files and empty folders: the
     * handlers drop a parent entry when a child appears and re-add it when its last child goes.
     * Every key here also has an entry in lastScans, because scanFileSystem and initializeContent
     * fill both maps together.
     */
    private final Map<Scan, Set<ProjectRelativeFilePath>> cache = new HashMap<>();
    /**
     * Maps each key to the Scan that carries the project's current change time; Scan equality
     * ignores the time, so any Scan with the same repository and project finds the stored one.
     */
    private final Map<Scan, Scan> lastScans = new HashMap<>();
    /**
     * One debouncer per repository name; it is a concurrent map because asyncScanFileSystem uses
     * it without taking the lock.
     */
    private final Map<String, DebounceExecutor> scheduled = new ConcurrentHashMap<>();

    /**
     * Guards cache and lastScans; it is reentrant, so the bulk scans can hold the write lock while
     * calling the per-project scan that takes it again.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    private final FilePaths filePaths = new FilePaths();

    private FileSystemPathImage() {
    }

    /**
     * Queues a debounced rescan for every registered repository and returns without waiting for
     * it.
     */
    public void asyncScanFileSystem() {
        RepositoryRegistry.getInstance().getRepositoryNames().forEach(this::asyncScanFileSystem);
    }

    /**
     * Holds the write lock across all repositories, so readers wait until every project has been
     * rescanned rather than seeing a mix of old and new images.
     */
    public void scanFileSystem() {
        Set<String> repositoryNames = RepositoryRegistry.getInstance().getRepositoryNames();
        lock.writeLock().lock();
        try {
            repositoryNames.forEach(this::scanFileSystem);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * The DebounceExecutor is created on first use for a repository and reused afterwards; its
     * task rescans that whole repository synchronously.
     */
    public void asyncScanFileSystem(String repository) {
        scheduled.computeIfAbsent(repository, (e) -> new DebounceExecutor(() -> scanFileSystem(e), Duration.ofSeconds(2),
                Duration.ofSeconds(30))).debouncedExecute();
    }

    /**
     * The project list is read before locking; every project is then rescanned under one write
     * lock.
     */
    public void scanFileSystem(String repository) {
        List<String> projectNames = RepositoryRegistry.getInstance().getRepository(repository).getProjectNames();
        lock.writeLock().lock();
        try {
            projectNames.forEach((p) -> scanFileSystem(repository, p));
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void scanFileSystem(String repository, String project) {
        lock.writeLock().lock();
        try {
            // A fresh Scan carries the current time; putting it into lastScans below replaces the
            // stored value, so the project's change time moves to now and copies handed out
            // earlier stop being current.
            Scan key = new Scan(repository, project);
            FileSystemAccess<ProjectRelativeFilePath> fileSystemAccess = new FileSystemAccess<ProjectRelativeFilePath>(
                    ProjectRelativeFilePath.class, repository, project);
            Stopwatch stopwatch = Stopwatch.createStarted();
            // Lists the whole project tree from its root and reduces it to leaf paths with
            // PREFER_LEAVES; the new set replaces any earlier image.
            cache.put(key,
                    filePaths.getProjectPaths(
                            fileSystemAccess.list(new ProjectRelativeFilePath()), FilePaths.LookupMode.PREFER_LEAVES
                    )
            );
            lastScans.put(key, key);
            LOGGER.debug("{} took {}ms", key, stopwatch.elapsed(TimeUnit.MILLISECONDS));
        } finally {
            lock.writeLock().unlock();
        }
    }

    //no returning a map with mutable objects, so clone the stuff
    public FileSystemContent getFileSystemImage(String repository, String project) {
        lock.readLock().lock();
        try {
            Scan key = new Scan(repository, project);
            if (cache.containsKey(key)) {
                // The Scan is deep-cloned because the stored one keeps changing. The set is a
                // read-only copy of the cached set.
                return new FileSystemContent(CLONER.deepClone(lastScans.get(key)),
                        Collections.unmodifiableSet(new HashSet<>(cache.get(key))));
            } else {
                // An unknown project yields an empty set and a new Scan that is not in lastScans,
                // so isCurrent on it stays false until a scan or a change creates the entry.
                return new FileSystemContent(key, Collections.emptySet());
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns true only if the stored Scan has exactly the same time as lastRead; any scan or
     * listener change after the copy was taken sets a new time and makes this false, as does a
     * project with no entry.
     */
    public boolean isCurrent(Scan lastRead) {
        lock.readLock().lock();
        try {
            //lastRead is cloned, so time equality is enough
            return Optional.ofNullable(lastScans.get(lastRead))
                    .map(e -> e.scanTime.compareTo(lastRead.scanTime) == 0)
                    .orElse(false);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Registers for repository events before queuing the initial scans, so changes from then on
     * also reach the image.
     */
    public void serverStarted() {
        RepositoryRegistry.getInstance().addListener(this);
        asyncScanFileSystem();
    }

    /**
     * Project creation, deletion and updates trigger a debounced rescan of the whole repository
     * instead of a patch of the set.
     */
    @Override
    public void afterCreate(Project project) {
        asyncScanFileSystem(project.getRepository());
    }

    @Override
    public void beforeDelete(Project project) {
        asyncScanFileSystem(project.getRepository());
    }

    @Override
    public void projectUpdated(Project project) {
        asyncScanFileSystem(project.getRepository());
    }

    @Override
    public void afterDelete(RepositoryPath path, Project project) {
        // The incremental handlers patch the cached set directly; getOrCreateFileSystemImage makes
        // sure the project and its Scan exist, so the lastScans lookups that follow find an entry.
        lock.writeLock().lock();
        try {
            ProjectRelativeFilePath pathToRemove = new ProjectRelativeFilePath(path.toProjectPathString(),
                    path.isFolder());
            Set<ProjectRelativeFilePath> fileSystemImage = getOrCreateFileSystemImage(path);
            // The scan time is touched only when the entry existed, the parent only if it also has a parent.
            if (fileSystemImage.remove(pathToRemove)) {
                //special handling if last file of a folder was deleted
                if (path.getParent() != null) {
                    addParentIfLastChildRemoved(path, pathToRemove, fileSystemImage);
                }
                lastScans.get(new Scan(path.getRepository(), path.getProject())).setScanTime(LocalDateTime.now());
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public InputStream beforeWrite(RepositoryPath path, boolean existingFile, InputStream inputStream) {
        // Writes pass through unchanged; the image is only updated once the write has finished.
        return inputStream;
    }

    @Override
    public void afterWrite(RepositoryPath path, boolean existingFile) {
        lock.writeLock().lock();
        try {
            Set<ProjectRelativeFilePath> fileSystemImage = getOrCreateFileSystemImage(path);
            //the parent folder is no longer an empty leaf entry
            if (path.getParent() != null) {
                fileSystemImage
                        .remove(new ProjectRelativeFilePath(path.getParent().toProjectPathString(),
                                path.getParent().isFolder()));
                // The scan time is refreshed whenever a parent exists, even if no parent entry was
                // there to remove.
                lastScans.get(new Scan(path.getRepository(), path.getProject())).setScanTime(LocalDateTime.now());
            }
            // Only a new file adds an entry; overwriting an existing file leaves the set as it
            // was.
            if (!existingFile) {
                fileSystemImage.add(new ProjectRelativeFilePath(path.toProjectPathString(), path.isFolder()));
                lastScans.get(new Scan(path.getRepository(), path.getProject())).setScanTime(LocalDateTime.now());
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public InputStreamProcessing beforeCopy(RepositoryPath source, RepositoryPath target, InputStream inputStream) {
        return InputStreamProcessing.noProcessing();
    }

    @Override
    public void afterCopy(RepositoryPath source, RepositoryPath target) {
        // A copy is recorded like an import of the target path; the source entry is left alone.
        afterImport(target);
    }

    @Override
    public InputStreamProcessing beforeImport(RepositoryPath path, InputStream inputStream) {
        return InputStreamProcessing.noProcessing();
    }

    @Override
    public void afterImport(RepositoryPath path) {
        lock.writeLock().lock();
        try {
            Set<ProjectRelativeFilePath> fileSystemImage = getOrCreateFileSystemImage(path);
            // Importing into a folder turns that folder from an empty leaf into a parent, so its
            // own entry is removed before the new path is added.
            RepositoryPath parent = path.getParent();
            if (parent != null) {
                ProjectRelativeFilePath parentToRemove = new ProjectRelativeFilePath(parent.toProjectPathString(),
                        parent.isDirectory());
                fileSystemImage.remove(parentToRemove);
            }
            fileSystemImage.add(new ProjectRelativeFilePath(path.toProjectPathString(), path.isFolder()));
            path.getParent();
            // The scan time is refreshed even if the path was already present.
            lastScans.get(new Scan(path.getRepository(), path.getProject())).setScanTime(LocalDateTime.now());
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public InputStreamProcessing beforeMove(RepositoryPath source, RepositoryPath target, InputStream inputStream) {
        return InputStreamProcessing.noProcessing();
    }

    @Override
    public void afterMove(RepositoryPath source, RepositoryPath target) {
        lock.writeLock().lock();
        try {
            // Example: moving "a/x.txt" to "b/x.txt" removes "a/x.txt", drops a "b" leaf entry if
            // present, adds "b/x.txt", and re-adds "a" if nothing else remains under it.
            Set<ProjectRelativeFilePath> sourceFileSystemImage = getOrCreateFileSystemImage(source);
            ProjectRelativeFilePath sourceRelative = new ProjectRelativeFilePath(source.toProjectPathString(),
                    source.isFolder());
            boolean existed = sourceFileSystemImage.remove(sourceRelative);
            // The source project's time is refreshed even when the source was not in the image,
            // while the target is only changed if the source entry existed.
            lastScans.get(new Scan(source.getRepository(), source.getProject())).setScanTime(LocalDateTime.now());
            if (existed) {
                Set<ProjectRelativeFilePath> targetFileSystemImage = getOrCreateFileSystemImage(target);
                if (target.getParent() != null) {
                    targetFileSystemImage
                            .remove(new ProjectRelativeFilePath(target.getParent().toProjectPathString(),
                                    target.getParent().isFolder()));
                }
                targetFileSystemImage.add(new ProjectRelativeFilePath(target.toProjectPathString(),
                        target.isFolder()));
                if (source.getParent() != null) {
                    addParentIfLastChildRemoved(source, sourceRelative, sourceFileSystemImage);
                }
                // When both sides have the same project name, the refresh above already covers the
                // target; otherwise the target's own Scan gets a new time.
                if (!source.getProject().equals(target.getProject())) {
                    lastScans.get(new Scan(target.getRepository(), target.getProject()))
                            .setScanTime(LocalDateTime.now());
                }
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Rebuilds the parent path by joining the removed entry's parent segments with "/", then adds
     * it as an empty-folder entry if no remaining entry lists those segments as its parent.
     * Example: after removing "a/b.txt", if no entry has parent segments ["a"], the entry "a" is
     * added back. Callers check first that the path has a parent.
     */
    private void addParentIfLastChildRemoved(RepositoryPath pathToRemove,
            ProjectRelativeFilePath relativePathToRemove,
            Set<ProjectRelativeFilePath> fileSystemImage) {
        ProjectRelativeFilePath parentFolderToAdd = new ProjectRelativeFilePath(
                relativePathToRemove
                        .getParentPathSegments()
                        .stream()
                        .collect(Collectors.joining("/")),
                pathToRemove.getParent().isDirectory());

        // test if the parent folder has children, if not re-add it as empty
        boolean hasNoChildren = fileSystemImage
                .stream()
                .noneMatch(p -> p.getParentPathSegments().equals(parentFolderToAdd.getSegments()));

        if (hasNoChildren) {
            fileSystemImage.add(parentFolderToAdd);
        }
    }

    /**
     * Returns the live cached set, creating an empty one on first use; callers change it while
     * holding the write lock.
     */
    private Set<ProjectRelativeFilePath> getOrCreateFileSystemImage(RepositoryPath path) {
        return cache.computeIfAbsent(
                new Scan(
                        path.getRepository(), path.getProject()
                ), this::initializeContent
        );
    }

    /**
     * Registers the key as its own Scan, so a project first seen through a listener event still
     * has a change time.
     */
    private Set<ProjectRelativeFilePath> initializeContent(Scan key) {
        lastScans.put(key, key);
        return new HashSet<>();
    }

    /**
     * Snapshot handed to readers: the Scan to pass back to isCurrent, and the path set.
     */
    public static final class FileSystemContent {
        public final Scan lastScan;
        public final Set<ProjectRelativeFilePath> content;

        public FileSystemContent(Scan lastScan, Set<ProjectRelativeFilePath> content) {
            this.lastScan = lastScan;
            this.content = content;
        }
    }

    /**
     * Cache key plus change time. equals and hashCode use only repository and project, with two
     * nulls counted as equal, so the time can change without moving the entry in a hash map.
     */
    public static final class Scan {
        private final String repository;
        private final String project;
        private LocalDateTime scanTime;

        public Scan(String repository, String project) {
            this.repository = repository;
            this.project = project;
            this.scanTime = LocalDateTime.now();
        }

        /**
         * Private, but the enclosing class can call it; the listener handlers use it to mark a
         * project as changed.
         */
        private void setScanTime(LocalDateTime scanTime) {
            this.scanTime = scanTime;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((project == null) ? 0 : project.hashCode());
            result = prime * result + ((repository == null) ? 0 : repository.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Scan other = (Scan) obj;
            if (project == null) {
                if (other.project != null)
                    return false;
            } else if (!project.equals(other.project))
                return false;
            if (repository == null) {
                if (other.repository != null)
                    return false;
            } else if (!repository.equals(other.repository))
                return false;
            return true;
        }

        @Override
        public String toString() {
            return "Scan [repository=" + repository + ", project=" + project + "]";
        }
    }
}
