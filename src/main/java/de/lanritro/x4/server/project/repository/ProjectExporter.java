/*
 * Writes the project's description, then each of its non-folder files, into a zip held in memory,
 * and returns the finished bytes as a stream. Every entry is deflated. With a password every entry
 * is also AES encrypted, which InMemoryAdapterRepository undoes by setting its key when the zip is
 * encrypted. Errors while reading or zipping become a ProjectException.
 */
package de.lanritro.x4.server.project.repository;

import com.google.common.io.ByteStreams;

import de.lanritro.x4.server.exceptions.ProjectException;
import de.lanritro.x4.server.project.ProjectPath;
import de.lanritro.x4.server.shared.project.beans.PathSegments;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

/**
 * Zips a project in memory: the description "&lt;project&gt;.project" and every file by its place
 * on disk below the project ("x.wrf", "x.wrf.virtual/a.xsl"). Empty folders are left out.
 */
public class ProjectExporter {

    private final InternalProjectExplorer projectExplorer;

    public ProjectExporter(InternalProjectExplorer projectExplorer) {
        this.projectExplorer = projectExplorer;
    }

    public InputStream export() {
        // A null password leaves every entry unencrypted.
        return export(null);
    }

    /**
     * @param password with a password every entry is AES-256 encrypted
     */
    public InputStream export(String password) {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(zip)) {
            ByteArrayOutputStream description = new ByteArrayOutputStream();
            projectExplorer.exportProjectDescription(description);
            // The description goes first, at the top level, as the project name plus the project
            // file ending; those two facts are all a reader uses to recognise it.
            addEntry(zos, projectExplorer.getProjectName() + FileSystemRepository.PROJECT_FILE_ENDING,
                    new ByteArrayInputStream(description.toByteArray()), password);
            for (ProjectPath path : projectExplorer.getProjectContent()) {
                if (!path.isDirectory()) {
                    // Logical paths are turned back into on-disk ones, so private files land in
                    // their real folders; InMemoryAdapterRepository reverses this when reading.
                    String entryName = PathSegments.pathSegmentsAsString(
                            PathSegments.convertVirtualPathToRealPath(path.getProjectSegments()));
                    addEntry(zos, entryName, projectExplorer.read(path), password);
                }
            }
            // finish completes the archive before the stream is closed; the buffer is read only
            // after the try block, at the return.
            zos.finish();
        } catch (IOException | ZipException e) {
            throw new ProjectException("Could not export project " + projectExplorer.getProjectName(), e);
        }
        return new ByteArrayInputStream(zip.toByteArray());
    }

    private void addEntry(ZipOutputStream zos, String name, InputStream content, String password) throws IOException, ZipException {
        ZipParameters parameters = new ZipParameters();
        parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
        // Marks the entry as written from a stream rather than a file on disk, which is why the
        // name in the zip is set explicitly and putNextEntry gets no file.
        parameters.setSourceExternalStream(true);
        parameters.setFileNameInZip(name);
        if (password != null) {
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
            parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
            parameters.setPassword(password.toCharArray());
        }
        zos.putNextEntry(null, parameters);
        // The content stream is closed here, so each stream from read is released once its entry
        // is written.
        try (InputStream in = content) {
            ByteStreams.copy(in, zos);
        }
        zos.closeEntry();
    }
}
