/*
 * Finds repositories by name in two places: those registered in memory through add, which are
 * checked first, and the folders directly below the repository root. A FileSystemRepository for a
 * folder is created on its first lookup and then cached. The shared listener list is pushed onto
 * every repository, both onto new ones when they are added or created and onto existing ones when
 * a listener is added. So a listener registered before a folder is first looked up still reaches
 * it. getRepositoryNames lists the folders again on each call, and getRepository checks that the
 * folder is a directory before it answers from the cache.
 */
package de.lanritro.x4.server.project.repository;

import de.lanritro.x4.server.exceptions.RepositoryNotFoundException;
import de.lanritro.x4.server.project.repository.internal.beans.X4dbRelativeFilePath;
import de.lanritro.x4.server.shared.project.beans.PathSegments;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The repositories of the server: each folder below the repository root (x4.xstore.repositoryPath)
 * but "0", which holds the server configuration (see ServerConfiguration), plus the repositories
 * added in memory. Listeners added here hear of the changes of every repository, also of those
 * found later.
 */
public class RepositoryRegistry {

    private static final RepositoryRegistry INSTANCE = new RepositoryRegistry();

    private static final String SERVER_CONFIGURATION = "0";

    private final FileSystemAccess<X4dbRelativeFilePath> root = new FileSystemAccess<>(X4dbRelativeFilePath.class);
    /**
     * Cache of folder repositories keyed by folder name; this class only ever adds entries to it
     * and never removes them.
     */
    private final Map<String, HasRepositoryListener> fileSystemRepositories = new ConcurrentHashMap<>();
    private final Map<String, HasRepositoryListener> addedRepositories = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so the forEach calls in getRepository and add walk a snapshot while another
     * thread adds or removes a listener.
     */
    private final List<RepositoryListener> listeners = new CopyOnWriteArrayList<>();

    private RepositoryRegistry() {
    }

    public static RepositoryRegistry getInstance() {
        return INSTANCE;
    }

    public Set<String> getRepositoryNames() {
        // A TreeSet sorts the names and holds each name once, so a folder named like an added
        // repository appears only once.
        Set<String> names = new TreeSet<>(addedRepositories.keySet());
        // Depth 1 lists only the direct children of the root; files, folder "0" and names rejected
        // by isRepositoryFolderName are skipped.
        root.list(new X4dbRelativeFilePath("", true), 1).stream()
                .filter(p -> p.isFolder() && isRepositoryFolderName(p.getFileName()))
                .forEach(p -> names.add(p.getFileName()));
        return names;
    }

    /**
     * @throws RepositoryNotFoundException if there is no repository of that name
     */
    public HasRepositoryListener getRepository(String name) {
        // An added repository wins over a folder of the same name.
        HasRepositoryListener added = addedRepositories.get(name);
        if (added != null) {
            return added;
        }
        if (isRepositoryFolderName(name) && root.isDirectory(new X4dbRelativeFilePath(name, true))) {
            // computeIfAbsent on the ConcurrentHashMap builds one repository per name even when
            // lookups run at the same time, and copies the current listeners onto it before it
            // becomes visible in the map.
            return fileSystemRepositories.computeIfAbsent(name, n -> {
                FileSystemRepository repository = new FileSystemRepository(n);
                listeners.forEach(repository::addListener);
                return repository;
            });
        }
        throw new RepositoryNotFoundException("Repository \"" + name + "\" does not exist.");
    }

    /**
     * Adds a repository that is not a folder of the repository root, e.g. a deployed adapter.
     */
    public void add(HasRepositoryListener repository) {
        // Listeners are attached before the repository is put into the map; adding a second
        // repository under the same name replaces the first in lookups.
        listeners.forEach(repository::addListener);
        addedRepositories.put(repository.getRepositoryName(), repository);
    }

    public void addListener(RepositoryListener listener) {
        // The contains check keeps the list free of duplicates, but every known repository's
        // addListener is still called, even when the listener was already registered.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        fileSystemRepositories.values().forEach(r -> r.addListener(listener));
        addedRepositories.values().forEach(r -> r.addListener(listener));
    }

    public void removeListener(RepositoryListener listener) {
        listeners.remove(listener);
        fileSystemRepositories.values().forEach(r -> r.removeListener(listener));
        addedRepositories.values().forEach(r -> r.removeListener(listener));
    }

    /**
     * A folder name counts when it is one path segment matching the pattern, is not "0" and does
     * not end with the virtual-folder suffix; null is rejected.
     */
    private static boolean isRepositoryFolderName(String name) {
        return name != null && !SERVER_CONFIGURATION.equals(name) && RepositoryPath.PATTERN_VALID_PATH_SEGMENT.matcher(name).matches()
                && !name.endsWith(PathSegments.VIRTUAL_FOLDER_SUFFIX);
    }
}
