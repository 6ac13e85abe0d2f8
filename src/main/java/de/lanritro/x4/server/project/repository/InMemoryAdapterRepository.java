/*
 * Builds a repository that can only be read from a zipped project reached by URL. The constructor
 * hands the URL to load, which copies it into a temporary file because ZipFile opens a File, and
 * deletes that file afterwards whatever happens. read then pulls every entry into memory, parses
 * the top-level description, and wraps the result as the repository's only project explorer.
 * Failures of I/O, zip decryption or XML parsing all surface as a RepositoryException naming the
 * URL.
 */
package de.lanritro.x4.server.project.repository;

import com.google.common.io.ByteStreams;

import de.lanritro.x4.server.exceptions.RepositoryException;
import de.lanritro.x4.server.project.repository.internal.InternalInMemoryProjectExplorer;
import de.lanritro.x4.server.project.repository.internal.InternalInMemoryRepository;
import de.lanritro.x4.server.shared.project.beans.PathSegments;
import de.lanritro.x4.server.shared.project.beans.Project;
import de.lanritro.x4.server.shared.project.beans.ProjectDescription;
import de.lanritro.x4.server.shared.project.beans.ProjectType;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

/**
 * A deployed adapter project: a zip as ProjectExporter makes it with the ADK key as password
 * ("NativeAdapter.zip" on the class path). The repository is named after the project's id and
 * holds just that project; it can only be read.
 */
public class InMemoryAdapterRepository extends InternalInMemoryRepository {

    /**
     * The key only takes effect when the zip reports itself encrypted; an unencrypted zip loads
     * the same way whatever key is passed.
     */
    public InMemoryAdapterRepository(URL zip, String key) {
        this(load(zip, key));
    }

    /**
     * The repository name comes from the loaded project, which read creates with the project id as
     * its repository, so the name is the id's string form.
     */
    private InMemoryAdapterRepository(InternalInMemoryProjectExplorer project) {
        super(project.getProject().getRepository(), Collections.singletonList(project));
    }

    private static InternalInMemoryProjectExplorer load(URL zip, String key) {
        Path file = null;
        try {
            // REPLACE_EXISTING is needed because createTempFile has already created the empty file
            // that the copy writes over.
            file = Files.createTempFile("adapter", ".zip");
            try (InputStream in = zip.openStream()) {
                Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            }
            // read copies every entry into memory before the finally block deletes the temp file,
            // so the returned explorer never touches it.
            return read(file.toFile(), key);
        } catch (IOException | ZipException | JAXBException e) {
            throw new RepositoryException("Could not load the adapter project " + zip, e);
        } finally {
            // file stays null when createTempFile itself fails, and then there is nothing to
            // delete.
            if (file != null) {
                file.toFile().delete();
            }
        }
    }

    private static InternalInMemoryProjectExplorer read(File file, String key) throws ZipException, IOException, JAXBException {
        ZipFile zipFile = new ZipFile(file);
        // The password is set only for encrypted zips, so a zip exported without a password is
        // read as is.
        if (zipFile.isEncrypted()) {
            zipFile.setPassword(key);
        }
        ProjectDescription description = null;
        String projectName = null;
        // Keyed by logical path segments, the reverse of the conversion ProjectExporter applies
        // when it writes the on-disk names.
        Map<List<String>, byte[]> files = new HashMap<>();
        for (Object header : zipFile.getFileHeaders()) {
            FileHeader fileHeader = (FileHeader) header;
            // Folder entries are skipped, so folders appear only through the paths of the files
            // below them.
            if (fileHeader.isDirectory()) {
                continue;
            }
            byte[] content;
            try (InputStream in = zipFile.getInputStream(fileHeader)) {
                content = ByteStreams.toByteArray(in);
            }
            String entryName = fileHeader.getFileName();
            List<String> segments = PathSegments.toPathSegments(entryName);
            // Only a top-level entry with the project file ending counts as the description. Its
            // name minus that ending is the project name, e.g. "Name.project" gives "Name". The
            // same ending deeper in the tree is kept as an ordinary file. With several top-level
            // descriptions, the last one read wins.
            if (segments.size() == 1 && entryName.endsWith(FileSystemRepository.PROJECT_FILE_ENDING)) {
                projectName = entryName.substring(0, entryName.length() - FileSystemRepository.PROJECT_FILE_ENDING.length());
                description = (ProjectDescription) JAXBContext.newInstance(ProjectDescription.class).createUnmarshaller()
                        .unmarshal(new ByteArrayInputStream(content));
            } else {
                files.put(PathSegments.convertRealPathToVirtualPath(segments), content);
            }
        }
        // A zip without a top-level description leaves both values null; without an id there is no
        // repository name, so loading stops here.
        if (description == null || description.getProjectId() == null) {
            throw new RepositoryException("The adapter project has no description with an id.");
        }
        String repository = description.getProjectId().toString();
        List<RepositoryPath> content = new ArrayList<>();
        // One non-folder RepositoryPath per file, all in the repository named by the id; the files
        // come from a HashMap, so this list is not in zip order.
        for (List<String> segments : files.keySet()) {
            content.add(new RepositoryPath(repository, projectName, false, segments));
        }
        // A description without a type is taken as an adapter project.
        ProjectType type = description.getProjectType() == null ? ProjectType.ADAPTER : description.getProjectType();
        Project project = new Project(repository, projectName, description.getProjectId(), type, description.getProjectProperties(),
                content);
        // The explorer serves the file bytes from the map and takes its version from the
        // description.
        return new InternalInMemoryProjectExplorer(project, description.getVersion(), files);
    }
}
