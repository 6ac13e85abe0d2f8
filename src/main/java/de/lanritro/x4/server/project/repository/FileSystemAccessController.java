/*
 * Hands out one ReentrantReadWriteLock per Path from a single shared instance, so separate
 * FileSystemAccess objects coordinate on the same path. Locks are created on first request and
 * evicted after an hour without access, after which that path gets a new lock.
 */
package de.lanritro.x4.server.project.repository;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileSystemAccessController {
  private static final Logger LOGGER = LoggerFactory.getLogger(FileSystemAccessController.class);

  public static final FileSystemAccessController INSTANCE = new FileSystemAccessController();
  /**
   * Keys are compared with Path equality, so two spellings of one file map to separate locks.
   */
  private LoadingCache<Path, ReentrantReadWriteLock> pathLocks;

  private FileSystemAccessController() {
    pathLocks = CacheBuilder.newBuilder()
        .expireAfterAccess(1, TimeUnit.HOURS)
        .build(CacheLoader.from(() -> new ReentrantReadWriteLock()));
  }

  public ReentrantReadWriteLock getLockFor(Path path) {
    try {
      return pathLocks.get(path);
    } catch (ExecutionException e) {
      LOGGER.error(e.getMessage(), e);
      throw new RuntimeException(e);
    }
  }
}
