/*
 * Declares the file-system operations the repository layer needs over one path type T: existence
 * and folder checks, read, write and append, create, delete, copy, move, modification time and
 * listing.
 */
package de.lanritro.x4.server.project.repository;

import de.lanritro.x4.server.shared.project.beans.FilePath;

import java.io.InputStream;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

interface FolderController<T extends FilePath> {
    boolean isEmptyDirectory(T path);

    boolean isDirectory(T path);

    InputStream read(T path);

    void write(T path, InputStream inputStream);

    void append(T path, InputStream inputStream);

    boolean exists(T path);

    void create(T path);

    List<T> delete(T path);

    Map<T, T> copy(T source, T target);

    Map<T, T> move(T source, T target);

    LocalDateTime getLastModifiedTime(T path);

    /**
     * Lists without a depth bound by passing Integer.MAX_VALUE.
     */
    default List<T> list(T path) {
        return list(path, Integer.MAX_VALUE);
    }

    List<T>  list(T path, int depth);
}
