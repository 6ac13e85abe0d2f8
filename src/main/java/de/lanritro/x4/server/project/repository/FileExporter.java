/*
 * Packs the files and empty directories under one repository path into an in-memory zip and
 * returns it as a stream. The entry list comes from the project found through RepositoryRegistry,
 * while the contents are read through the given explorer. Entry names keep only the segments from
 * the exported path's own name onward. Any IOException becomes a ProjectException naming the file.
 */
package de.lanritro.x4.server.project.repository;

import com.google.common.io.ByteStreams;

import de.lanritro.x4.server.exceptions.ProjectException;
import de.lanritro.x4.server.project.ProjectExplorer;
import de.lanritro.x4.server.project.ProjectPath;
import de.lanritro.x4.server.shared.project.beans.PathSegments;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileExporter {

    private final RepositoryPath path;
    private final InternalProjectExplorer projectExplorer;

    public FileExporter(RepositoryPath path, InternalProjectExplorer projectExplorer) {
        this.path = path;
        this.projectExplorer = projectExplorer;
    }

    public InputStream export() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The zip stream is closed by try-with-resources before toByteArray runs, which writes the
        // zip's trailing data; reading the buffer inside the block would give an incomplete
        // archive.
        try (ZipOutputStream zos = new ZipOutputStream(baos)) {
            getPrivateFilesContent().forEach(projectPath -> addToZipFile(projectExplorer, projectPath, zos));
            zos.closeEntry();
        } catch (IOException e) {
            throwFileException(e);
        }
        return new ByteArrayInputStream(baos.toByteArray());
    }

    private List<ProjectPath> getPrivateFilesContent() {
        return RepositoryRegistry.getInstance().getRepository(path.getRepository())
                .getProject(path.getProject())
                .getAllFilesAndEmptyDirectories(path).stream()
                .map(p -> new ProjectPath(p.toX4dbUrl()))
                .collect(Collectors.toList());
    }

    private void addToZipFile(ProjectExplorer projectExplorer, ProjectPath projectPath, ZipOutputStream zos) {
        try {
            zos.putNextEntry(new ZipEntry(createZipEntryPath(projectPath)));
            // Each file's stream is closed before its entry is closed, so only one input is open
            // at a time.
            try (InputStream io = projectExplorer.read(projectPath)) {
                ByteStreams.copy(io, zos);
            }
            zos.closeEntry();
        } catch (IOException e) {
            throwFileException(e);
        }
    }

    private String createZipEntryPath(ProjectPath projectPath) {
        return PathSegments.pathSegmentsAsString(PathSegments.convertVirtualPathToRealPath(getProjectSegmentsSinceProcessName(projectPath)));
    }

    private List<String> getProjectSegmentsSinceProcessName(ProjectPath projectPath) {
        List<String> projectSegmentsSinceProcessName = new ArrayList<>();
        boolean processNameFound = false;
        // Once the exported name is seen, every later segment is kept. For the name orders and the
        // segments a, orders, sub, x.txt, the result is orders, sub, x.txt; if the name never
        // appears, the list is empty.
        for (String segment : projectPath.getProjectSegments()) {
            if (segment.equals(path.getFileName())) {
                processNameFound = true;
            }
            if (processNameFound) {
                projectSegmentsSinceProcessName.add(segment);
            }
        }
        return projectSegmentsSinceProcessName;
    }

    private void throwFileException(Throwable e) {
        // Always throws, so callers never continue after a failure.
        throw new ProjectException("Could not export file: " + path.getFileName(), e);
    }
}
