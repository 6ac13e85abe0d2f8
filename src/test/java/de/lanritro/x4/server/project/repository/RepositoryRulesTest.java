/*
 * Checks the repository's rules in three nested groups, each running on a fresh temporary
 * repository. Before each test, createRepository writes project P with a process main.wrf, its
 * private process sub.wrf, sub.wrf's private data.xml and an unrelated process other.wrf. On disk
 * this gives P/main.wrf.virtual/sub.wrf.virtual/data.xml. After each test the temporary repository
 * is closed. The access checks build EngineContext objects that name the running process as
 * "P/main.wrf", and for nested runs they list the calling processes under the "__processStack"
 * parameter.
 */
package de.lanritro.x4.server.project.repository;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.engine.context.api.EngineContext;
import de.lanritro.integration.server.ProcessTestRepository;
import de.lanritro.x4.server.project.ProjectExplorer;
import de.lanritro.x4.server.project.ProjectPath;
import de.lanritro.x4.server.project.repository.exception.PrivateFileAccessException;
import de.lanritro.x4.server.project.repository.internal.beans.X4dbRelativeFilePath;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/**
 * The rules the repository rests on: no path leaves the repository root, private files lie in
 * "x.virtual", and only the processes of a file's parent chain may read it.
 */
class RepositoryRulesTest {

    private ProcessTestRepository temporary;
    private String r;
    private Repository repository;

    @BeforeEach
    void createRepository() throws IOException {
        temporary = new ProcessTestRepository();
        r = temporary.name;
        repository = RepositoryRegistry.getInstance().getRepository(r);
        write(new RepositoryPath(r, "P", false, "main.wrf"), "main");
        // sub.wrf is both a private file of main.wrf and a process of its own, so data.xml nests
        // one level deeper, inside sub.wrf.virtual.
        write(new RepositoryPath(r, "P", false, "main.wrf", "sub.wrf"), "sub");
        write(new RepositoryPath(r, "P", false, "main.wrf", "sub.wrf", "data.xml"), "data");
        write(new RepositoryPath(r, "P", false, "other.wrf"), "other");
    }

    @AfterEach
    void deleteRepository() {
        temporary.close();
    }

    @Nested
    class PathTraversal {

        @Test
        void aPathOutsideTheRootIsRefused() {
            // A relative path that climbs above the root with ".." is refused with
            // IllegalArgumentException instead of being resolved.
            assertThrows(IllegalArgumentException.class,
                    () -> GlobalAccess.INSTANCE.read(new X4dbRelativeFilePath("../outside.xml")));
            // This path is refused even though it would resolve back to r/P/main.wrf inside the
            // same repository, so a detour through the parent is not accepted either.
            assertThrows(IllegalArgumentException.class,
                    () -> GlobalAccess.INSTANCE.exists(new X4dbRelativeFilePath(r + "/../" + r + "/P/main.wrf")));
        }

        @Test
        void aPathOutsideTheRepositoryIsRefused() {
            // From project P, the two ".." segments would climb out of repository r to
            // 0/README.txt beside it, and the repository refuses the path before reading anything.
            assertThrows(IllegalArgumentException.class,
                    () -> repository.read(new RepositoryPath(r, "P", false, "..", "..", "0", "README.txt")));
        }

        @Test
        void anUnknownRepositoryIsNotFound() {
            // Any RuntimeException passes, so the test fixes no particular exception type for an
            // unknown repository name.
            assertThrows(RuntimeException.class, () -> RepositoryRegistry.getInstance().getRepository(r + "-missing"));
            // "0", the folder that the traversal test above aims at, is not listed as a repository
            // either.
            assertFalse(RepositoryRegistry.getInstance().getRepositoryNames().contains("0"));
        }
    }

    @Nested
    class VirtualMapping {

        @Test
        void privateFilesLieInTheVirtualFolderOfTheirProcess() {
            // On disk, each level of nesting adds a .virtual folder, while the listing gives the
            // logical path with the processes as parents.
            assertTrue(Files.isRegularFile(temporary.folder.resolve("P/main.wrf.virtual/sub.wrf.virtual/data.xml")));
            assertTrue(repository.getProject("P").getAllFilesAndEmptyDirectories()
                    .contains(new RepositoryPath(r, "P", false, "main.wrf", "sub.wrf", "data.xml")));
        }

        @Test
        void deletingAPrivateFileKeepsTheProcessAndDropsTheEmptyVirtualFolder() {
            // Deleting data.xml empties sub.wrf.virtual, which is removed with it, while sub.wrf
            // itself, a private file of main.wrf, stays.
            repository.delete(new RepositoryPath(r, "P", false, "main.wrf", "sub.wrf", "data.xml"));
            assertFalse(Files.exists(temporary.folder.resolve("P/main.wrf.virtual/sub.wrf.virtual")));
            assertTrue(Files.exists(temporary.folder.resolve("P/main.wrf.virtual/sub.wrf")));
        }
    }

    @Nested
    class AccessCheck {

        @Test
        void aPrivateFileIsRefusedOutsideItsParentChain() {
            EngineContext outsider = new EngineContext(r, "P/other.wrf", null);
            RepositoryPath sub = new RepositoryPath(r, "P", false, "main.wrf", "sub.wrf");
            // other.wrf is not among sub.wrf's parents, so reading sub.wrf from it is refused.
            assertThrows(PrivateFileAccessException.class, () -> new EngineContextAccessCheck(outsider).checkPrivateFileAccess(sub));

            EngineContext parent = new EngineContext(r, "P/main.wrf", null);
            // main.wrf is sub.wrf's parent, so the check must return normally; the test fails if
            // it throws.
            new EngineContextAccessCheck(parent).checkPrivateFileAccess(sub);
        }

        @Test
        void theWholeChainMustMatch() {
            RepositoryPath data = new RepositoryPath(r, "P", false, "main.wrf", "sub.wrf", "data.xml");
            // Here sub.wrf is running, called from main.wrf as recorded in __processStack, so the
            // chain main.wrf, sub.wrf matches data.xml's parents and access is granted.
            EngineContext chain = new EngineContext(r, "P/main.wrf/sub.wrf", null);
            chain.setProcessCTXParams(new HashMap<>(Collections.singletonMap("__processStack",
                    new ArrayList<>(Collections.singletonList("P/main.wrf")))));
            new EngineContextAccessCheck(chain).checkPrivateFileAccess(data);

            EngineContext wrongRoot = new EngineContext(r, "P/main.wrf/sub.wrf", null);
            wrongRoot.setProcessCTXParams(new HashMap<>(Collections.singletonMap("__processStack",
                    new ArrayList<>(Collections.singletonList("P/other.wrf")))));
            // The running process alone matches data.xml's direct parent, but the stack starts at
            // other.wrf, so the check is refused: the outer caller counts as well.
            assertThrows(PrivateFileAccessException.class, () -> new EngineContextAccessCheck(wrongRoot).checkPrivateFileAccess(data));
        }

        @Test
        void theProjectExplorerOfAProcessChecksReads() throws IOException {
            // The path is read against the project of the active scope, P in both scopes below,
            // and names the private process sub.wrf.
            ProjectPath sub = new ProjectPath(false, "main.wrf/sub.wrf");
            try (Projects.ProjectContext scope = Projects.create(new EngineContext(r, "P/other.wrf", null))) {
                ProjectExplorer explorer = Projects.getProjectExplorer();
                // exists is not checked, so an outsider may learn that the private file is there
                // but may not read it.
                assertTrue(explorer.exists(sub));
                assertThrows(PrivateFileAccessException.class, () -> explorer.read(sub));
            }
            // try-with-resources closes in reverse order, so the stream is closed before the
            // scope.
            try (Projects.ProjectContext scope = Projects.create(new EngineContext(r, "P/main.wrf", null));
                    InputStream in = Projects.getProjectExplorer().read(sub)) {
                assertArrayEquals("sub".getBytes(StandardCharsets.UTF_8), in.readAllBytes());
            }
            // Once both scopes are closed no project context is active, and getProjectExplorer
            // throws IllegalStateException.
            assertThrows(IllegalStateException.class, Projects::getProjectExplorer);
        }
    }

    /**
     * Writes the text as UTF-8 through the repository under test; used by createRepository.
     */
    private void write(RepositoryPath path, String content) {
        repository.write(path, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
    }
}
