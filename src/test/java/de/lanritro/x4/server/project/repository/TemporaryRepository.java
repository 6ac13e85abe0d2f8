package de.lanritro.x4.server.project.repository;

import de.lanritro.x4.server.project.repository.internal.beans.X4dbRelativeFilePath;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * A repository folder with a unique name below the configured repository root
 * (x4.xstore.repositoryPath), removed again by close().
 */
final class TemporaryRepository implements AutoCloseable {

    final String name = "t" + UUID.randomUUID().toString().substring(0, 8);
    final Path folder;

    TemporaryRepository(String... projects) throws IOException {
        folder = new FileSystemAccess<>(X4dbRelativeFilePath.class).getWorkingDirectory().resolve(name);
        Files.createDirectories(folder);
        for (String project : projects) {
            Files.createDirectories(folder.resolve(project));
        }
    }

    @Override
    public void close() {
        try (Stream<Path> paths = Files.walk(folder)) {
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
