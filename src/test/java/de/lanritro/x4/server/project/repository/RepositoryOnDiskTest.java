/*
 * Drives one project through a temporary repository from start to end, and shows that Repository,
 * GlobalAccess, the project listing and an x4db: URL all see the same files on disk. A process
 * file "main.wrf" keeps its private files in a sibling folder "main.wrf.virtual". Repository paths
 * and x4db-relative paths, however, name those files as children of the process, as in
 * "main.wrf/map.xsl". The steps run in order within one test because each step relies on the files
 * the earlier steps left.
 */
package de.lanritro.x4.server.project.repository;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.server.ProcessTestRepository;
import de.lanritro.integration.urlhandlers.X4DBController;
import de.lanritro.x4.server.project.repository.internal.beans.X4dbRelativeFilePath;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * Files of a project on disk, through the registry, GlobalAccess and x4db: URLs.
 */
class RepositoryOnDiskTest {

    private static final byte[] PROCESS = "<workflow/>".getBytes(StandardCharsets.UTF_8);
    private static final byte[] STYLESHEET = "<xsl:stylesheet/>".getBytes(StandardCharsets.UTF_8);

    @Test
    void writeReadListCopyMoveDeleteAndOpenAsUrl() throws IOException {
        try (ProcessTestRepository temporary = new ProcessTestRepository()) {
            String r = temporary.name;
            Path project = temporary.folder.resolve("P");
            Repository repository = RepositoryRegistry.getInstance().getRepository(r);
            // The arguments after the boolean are path segments below project P. Here the process
            // lies in folder "a".
            RepositoryPath process = new RepositoryPath(r, "P", false, "a", "main.wrf");
            // With one segment more than the process, map.xsl is a private file of main.wrf, so it
            // is stored under main.wrf.virtual, as checked below.
            RepositoryPath privateFile = new RepositoryPath(r, "P", false, "a", "main.wrf", "map.xsl");

            // write: the private file goes to the process's ".virtual" folder
            repository.write(process, new ByteArrayInputStream(PROCESS));
            repository.write(privateFile, new ByteArrayInputStream(STYLESHEET));
            assertArrayEquals(PROCESS, Files.readAllBytes(project.resolve("a/main.wrf")));
            assertArrayEquals(STYLESHEET, Files.readAllBytes(project.resolve("a/main.wrf.virtual/map.xsl")));

            // read through GlobalAccess by x4db-relative path
            assertTrue(GlobalAccess.INSTANCE.exists(new X4dbRelativeFilePath(r + "/P/a/main.wrf")));
            // An x4db-relative path starts with the repository name and names the private file as
            // a child of the process, not by its .virtual folder.
            try (InputStream in = GlobalAccess.INSTANCE.read(new X4dbRelativeFilePath(r + "/P/a/main.wrf/map.xsl"))) {
                assertArrayEquals(STYLESHEET, in.readAllBytes());
            }

            // listed: the process is a process of the server, the private file part of the project
            assertTrue(GlobalAccess.INSTANCE.getAllProcesses().contains(new X4dbRelativeFilePath(r + "/P/a/main.wrf")));
            assertTrue(repository.getProject("P").getAllFilesAndEmptyDirectories().contains(privateFile));

            // copy and move take the private files along
            RepositoryPath copy = new RepositoryPath(r, "P", false, "b", "copy.wrf");
            repository.copy(process, copy);
            // Copying the process also creates the copy's own .virtual folder holding map.xsl.
            assertTrue(Files.isRegularFile(project.resolve("b/copy.wrf.virtual/map.xsl")));
            RepositoryPath moved = new RepositoryPath(r, "P", false, "b", "moved.wrf");
            // The copy is moved, not the original, so a/main.wrf stays in place for the later
            // delete check and the URL read.
            repository.move(copy, moved, false);
            assertFalse(Files.exists(project.resolve("b/copy.wrf")));
            assertFalse(Files.exists(project.resolve("b/copy.wrf.virtual")));
            assertArrayEquals(STYLESHEET, Files.readAllBytes(project.resolve("b/moved.wrf.virtual/map.xsl")));

            // delete takes them too
            repository.delete(moved);
            assertFalse(Files.exists(project.resolve("b/moved.wrf")));
            assertFalse(Files.exists(project.resolve("b/moved.wrf.virtual")));
            // Deleting the moved process leaves the original, from which it was copied, untouched.
            assertTrue(Files.exists(project.resolve("a/main.wrf")));

            // an x4db URL opens the file, as iXserv installs the handler
            System.setProperty("java.protocol.handler.pkgs", "de.lanritro.integration.urlhandlers");
            X4DBController.INSTANCE.set(GlobalAccess.INSTANCE);
            // "x4db:/" followed by the same x4db-relative path that GlobalAccess read above, this
            // time opened through the URL handler.
            try (InputStream in = new URL("x4db:/" + r + "/P/a/main.wrf").openStream()) {
                assertArrayEquals(PROCESS, in.readAllBytes());
            }
        }
    }
}
