/*
 * Creates project directories and files in a repository from a zip archive, either a stored
 * project template or an uploaded import, and replaces the project name found in the archive with
 * a new one. A first pass (getProjectDetailsFromTemplate or readProjectDetails) finds the single
 * .project entry, takes the old project name from its file name and unmarshals the description
 * after textual renaming. A second pass (createProjectFromTemplate or importProjectFiles) streams
 * the archive again and writes the other entries through the FileSystemAccess. Template entries
 * get their first path segment replaced by the new name and import entries get it prepended; any
 * ".." segment is rejected. Text files have every occurrence of the old name replaced, binary
 * files are copied unchanged, and project-typed files named after the old project are renamed.
 * Each created path is appended to one list that the instance keeps across calls.
 */
package de.lanritro.x4.server.project.repository;

import com.google.common.io.ByteStreams;

import de.lanritro.Copyright;
import de.lanritro.x4.server.exceptions.ProjectException;
import de.lanritro.x4.server.project.repository.internal.beans.RepositoryRelativeFilePath;
import de.lanritro.x4.server.shared.project.beans.FileType;
import de.lanritro.x4.server.shared.project.beans.PathSegments;
import de.lanritro.x4.server.shared.project.beans.ProjectDescription;
import de.lanritro.x4.server.shared.project.beans.Version;
import de.lanritro.x4.server.shared.xml.schema.SchemaFromJaxb;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.validation.Schema;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.xml.sax.SAXException;

/**
 * this class reads a zip file containing the project files and wsinc files of the contained projects
 * it extracts the repository paths from the zip entries and creates them inside the repository
 * original project names are replaced by new project name
 */
@Copyright("Copyright by Acme Corp. All rights reserved.")
public class ProjectFromTemplateZipCreator
{
    /**
     * Entries whose names end with this suffix are project descriptors: only they are parsed by
     * the detail readers, and the file-creating passes never write them. The match is
     * case-sensitive.
     */
    private final static String PROJECT_FILE_ENDING = ".project";
    private FileSystemAccess<RepositoryRelativeFilePath> fileSystemRepository;
    /**
     * Collects each directory and file path this instance creates, in zip order, across all create
     * and import calls; nothing here ever clears it.
     */
    private List<RepositoryRelativeFilePath> createdPaths;

    public ProjectFromTemplateZipCreator(FileSystemAccess<RepositoryRelativeFilePath> fileSystemRepository)
    {
        this.fileSystemRepository = fileSystemRepository;
        createdPaths = new ArrayList<>();
    }

    /**
     * creates directories and files from a template zip
     * 
     * contained index.xml and version.xml files are skipped
     * 
     * @param id of template
     * @param repositoryName name of repository where the files will be created
     * @param projectName name of the project that will be created
     * @param sourceProjectName name of the project from getProjectDetailsFromTemplate
     */
    public void createProjectFromTemplate(String id, String repositoryName, String projectName, String sourceProjectName)
    {
        // Entries are handled strictly in stream order; each handler must consume the current
        // entry's data before closeEntry moves the stream on.
        try ( ZipInputStream zipInput = getTemplateContent(id))
        {
            ZipEntry zipEntry = zipInput.getNextEntry();           
            while (zipEntry != null)
            {
                // Template files exclude directories, descriptor entries and a top-level index.xml
                // or version.xml.
                if (isTemplateFile(zipEntry))
                {
                    createFileFromZip(projectName, sourceProjectName, zipInput, zipEntry, true);
                }
                else if (isTemplateFolder(zipEntry))
                {
                    // Only directories at least two segments deep are created, e.g. "Old/sub/" but
                    // not "Old/"; the top-level folder is never created by this branch.
                    createDirectoryFromZip(projectName, zipEntry, true);
                }

                zipInput.closeEntry();
                zipEntry = zipInput.getNextEntry();
            }
        }
        catch (IOException e)
        {
            // Entries already written before the failure stay in the repository and in
            // createdPaths.
            throw new ProjectException(e);
        }
    }

    /**
     * reads the template file with the given id
     * @param id
     * @return
     */
    public ZipInputStream getTemplateContent(String id)
    {
        // For example id "basic" reads "Templates/Project/basic.x4projecttemplate"; the returned
        // stream is open, and the callers here close it with try-with-resources.
        return new ZipInputStream(ServerConfiguration.INSTANCE.read(new RepositoryRelativeFilePath("Templates/Project/" + id + ".x4projecttemplate")));
    }

    /**
     * extracts the projectname and projectDescription from a project template zip file
     * 
     * @param id
     * @param newProjectName
     * @return the projectNameWithDescription
     */
    public ProjectNameWithDescription getProjectDetailsFromTemplate(String id, String newProjectName)
    {
        try ( ZipInputStream zipInput = getTemplateContent(id))
        {
            return readProjectDetailsFromZip(newProjectName, zipInput);
        }
        catch (IOException e)
        {
            throw new ProjectException(e);
        }
    }

    /**
     * extracts the projectname and projectDescription from a project import zip file (not template based)
     * 
     * @param newProjectName
     * @param zipData
     * @return
     */
    public ProjectNameWithDescription readProjectDetails(String newProjectName, InputStream zipData)
    {
        // Closing the ZipInputStream at the end of this block also closes the passed zipData
        // stream.
        try ( ZipInputStream zipInput = new ZipInputStream(zipData))
        {
            return readProjectDetailsFromZip(newProjectName, zipInput);
        }
        catch (IOException e)
        {
            throw new ProjectException(e);
        }
    }

    private ProjectNameWithDescription readProjectDetailsFromZip(String newProjectName, ZipInputStream zipInput)
    {
        ProjectNameWithDescription result = null;
        try
        {
            ZipEntry zipEntry = zipInput.getNextEntry();
            
            
            
            // The whole archive is scanned even after a descriptor is found, so a second
            // descriptor anywhere in it is detected.
            while (zipEntry != null)
            {
                if (zipEntry.getName().endsWith(PROJECT_FILE_ENDING))
                {
                    if (result != null)
                    {
                        // ProjectException is not among the caught types below, so it propagates
                        // unchanged.
                        throw new ProjectException("the zip file contains multiple project files");
                    }

                    // Only the last path segment without its extension counts, e.g.
                    // "Old/Old.project" gives "Old".
                    String oldProjectName = FilenameUtils.removeExtension(new File(zipEntry.getName()).getName());

                    Unmarshaller jaxbUnMarshallIndex = createProjectDescriptorUnmarshaller();
                    ProjectDescription projectDescription = renameProjectDescriptionReferences(newProjectName, oldProjectName, zipInput, jaxbUnMarshallIndex);
                    // The result holds the name found in the zip, not the new one; it is the
                    // source name the file pass needs to rename references.
                    result = new ProjectNameWithDescription(oldProjectName, projectDescription);
                }

                zipInput.closeEntry();
                zipEntry = zipInput.getNextEntry();
            }

        }
        catch (IOException | JAXBException | SAXException | XMLStreamException e)
        {
            // Schema validation failures from unmarshalling arrive here as JAXBException and are
            // wrapped too.
            throw new ProjectException(e);
        }

        if (result == null)
        {
            // Also reached for an empty zip or for data that is not a zip, because getNextEntry
            // then returns null at once.
            throw new ProjectException("The zip contains no project description file");
        }

        return result;
    }

    /**
     * creates the files and folders except the project file. In every file old reference names are replaced by new project name
     * 
     * @param repositoryName
     * @param projectName
     * @param oldProjectName
     * @param inputStream
     */
    public void importProjectFiles(String repositoryName, String projectName, String oldProjectName, InputStream inputStream)
    {
        try
        {
            createFilesFromImport(projectName, oldProjectName, inputStream);
        }
        catch (IOException e)
        {
            throw new ProjectException(e);
        }
    }

    private void createFilesFromImport(String newProjectName, String oldProjectName, InputStream inputStream) throws IOException
    {
        try ( ZipInputStream zipInput = new ZipInputStream(inputStream))
        {
            ZipEntry zipEntry;
            zipEntry = zipInput.getNextEntry();
            while (zipEntry != null)
            {
                // Unlike templates, import copies every non-descriptor file, including index.xml
                // and version.xml.
                if (isFileFromZip(zipEntry))
                {
                    createFileFromZip(newProjectName, oldProjectName, zipInput, zipEntry, false);
                }
                else if (zipEntry.isDirectory())
                {
                    // Every directory is created, the top-level ones included, since the new name
                    // is prepended: "sub/" becomes "New/sub/".
                    createDirectoryFromZip(newProjectName, zipEntry, false);
                }

                zipInput.closeEntry();
                zipEntry = zipInput.getNextEntry();
            }
        }
    }

    private void createDirectoryFromZip(String newProjectName, ZipEntry zipEntry, boolean isTemplate)
    {
        String segmentPath = calculatePath(newProjectName, zipEntry, isTemplate);

        // The path carries both the virtual form produced by PathSegments from the real segments
        // and the real path itself; the flag is true here and false for files.
        RepositoryRelativeFilePath repPath = new RepositoryRelativeFilePath(
                String.join("/", PathSegments.convertRealPathToVirtualPath(Arrays.asList(segmentPath.split("/")))), segmentPath, true);

        fileSystemRepository.create(repPath);
        createdPaths.add(repPath);
    }

    private String calculatePath(String newProjectName, ZipEntry zipEntry, boolean isTemplate)
    {
        String segmentPath = zipEntry.getName();

        // Template: "Old/sub/a.nad" with new name "New" becomes "New/sub/a.nad", and
        // quoteReplacement keeps any $ or \ in the new name literal. Import: "sub/a.nad" becomes
        // "New/sub/a.nad".
        if (isTemplate)
        {
            // replace project name
            segmentPath = zipEntry.getName().replaceAll("^[^/]+(/.*|$)", Matcher.quoteReplacement(newProjectName) + "$1");
        }
        else
        {
            // add new project name
            segmentPath = newProjectName + "/" + segmentPath;
        }

        // The check runs on the final path, so ".." coming from either the entry name or the new
        // name is rejected and no entry can climb out of the project directory.
        if (hasParentSegment(segmentPath))
        {
            throw new ProjectException("invalid zip entry name: " + zipEntry.getName());
        }
        return segmentPath;
    }

    private static boolean hasParentSegment(String path)
    {
        // Both separators are split on, and only an exact ".." segment counts, so "a/..b" passes.
        for (String segment : path.split("[/\\\\]"))
        {
            if (segment.equals(".."))
            {
                return true;
            }
        }
        return false;
    }

    private void createFileFromZip(String newProjectName, String sourceProjectName, ZipInputStream zipInput, ZipEntry zipEntry, boolean isTemplate)
        throws IOException
    {
        createdPaths.add(writeTemplateFile(zipInput, sourceProjectName, zipEntry, newProjectName, isTemplate));

    }

    // reads the whole current zip entry into memory
    private ByteArrayInputStream wrapInMemory(ZipInputStream zipInput) throws IOException
    {
        // Reads only up to the end of the current entry, since ZipInputStream reports end of
        // stream there; memory use grows with the entry size.
        return new ByteArrayInputStream(ByteStreams.toByteArray(zipInput));
    }

    // The following files are excluded
    // - index.xml
    // - version.xml
    //
    private boolean isTemplateFile(ZipEntry zipEntry)
    {
        // The names are compared exactly, so only top-level copies are skipped; "Old/index.xml" is
        // still written.
        return !isIndexFile(zipEntry) && !zipEntry.getName().equals("version.xml") && isFileFromZip(zipEntry);
    }

    private boolean isTemplateFolder(ZipEntry zipEntry)
    {
        // "Old/sub/" has two name elements and passes; "Old/" has one and does not.
        return zipEntry.isDirectory() && Paths.get(zipEntry.getName()).getNameCount() > 1;
    }

    private boolean isIndexFile(ZipEntry zipEntry)
    {
        return zipEntry.getName().equals("index.xml");
    }

    private RepositoryRelativeFilePath writeTemplateFile(ZipInputStream zipInput, String sourceProjectName, ZipEntry zipEntry, String newProjectName,
            boolean isTemplate) throws IOException
    {
        String segmentPath = calculatePath(newProjectName, zipEntry, isTemplate);

        RepositoryRelativeFilePath repPath = new RepositoryRelativeFilePath(
                String.join("/", PathSegments.convertRealPathToVirtualPath(Arrays.asList(segmentPath.split("/")))), segmentPath, false);

        // The file type derived from the path decides both renaming and text versus binary
        // handling.
        FileType repPathFileType = FileType.valueOf(repPath);

        // Example: "Old/Old.nad" becomes "New/Old.nad" via calculatePath and is renamed here to
        // "New/New.nad". The comparison ignores case, and a file with no parent segments is not
        // renamed.
        if (projectFileType(repPath) && repPath.getFileName().equalsIgnoreCase(sourceProjectName + "." + repPathFileType.name())
                && !repPath.getParentPathSegments().isEmpty())
        {
            String parentPath = repPath.getParentPathSegments().stream().collect(Collectors.joining("/"));
            repPath = new RepositoryRelativeFilePath(parentPath, true).resolve(newProjectName + "." + repPathFileType.name(), false);
        }

        // Text files pass through name replacement; binary files are written byte for byte.
        if (!repPathFileType.isBinary())
        {
            // text file
            String stringFile = updateOldReferences(sourceProjectName, newProjectName, zipInput);
            // The replaced text is written back re-encoded as UTF-8.
            fileSystemRepository.write(repPath, IOUtils.toInputStream(stringFile, StandardCharsets.UTF_8.name()));
        }
        else
        {
            fileSystemRepository.write(repPath, wrapInMemory(zipInput));
        }

        return repPath;
    }

    /**
     * check if the file has project file endings
     * 
     * @param repPath
     * @return
     */
    private boolean projectFileType(RepositoryRelativeFilePath repPath)
    {
        FileType fileType = FileType.valueOf(repPath);
        // Exactly seven types count as project file types for renaming.
        return fileType == FileType.nad || fileType == FileType.wsinc || fileType == FileType.pld || fileType == FileType.wad || fileType == FileType.theme
                || fileType == FileType.imprint || fileType == FileType.dpr;
    }

    /**
     * this method replaces occurrences of the old project name with the new project name
     * 
     * @param sourceProjectName
     * @param newProjectName
     * @param zipEntryInputStream
     * @return
     * @throws IOException
     */
    private String updateOldReferences(String sourceProjectName, String newProjectName, InputStream zipEntryInputStream) throws IOException
    {
        // The whole entry is decoded as UTF-8 before replacing.
        String stringFile = IOUtils.toString(zipEntryInputStream, StandardCharsets.UTF_8.toString());
        // The match is literal and hits every occurrence, even inside longer words: with "Old" and
        // "New", "OldData" becomes "NewData".
        stringFile = stringFile.replaceAll(Pattern.quote(sourceProjectName), Matcher.quoteReplacement(newProjectName));
        return stringFile;
    }

    private Unmarshaller createProjectDescriptorUnmarshaller() throws JAXBException, SAXException
    {
        // A fresh context and generated schema are built for each descriptor parsed.
        JAXBContext jaxbProject = JAXBContext.newInstance(ProjectDescription.class);

        Schema schema = new SchemaFromJaxb().generateSchema(jaxbProject);

        Unmarshaller jaxbUnMarshallIndex = jaxbProject.createUnmarshaller();
        // With the schema set, unmarshal validates the descriptor against it.
        jaxbUnMarshallIndex.setSchema(schema);
        return jaxbUnMarshallIndex;
    }

    private boolean isFileFromZip(ZipEntry zipEntry)
    {
        // Used by both passes to select entries that are written as files.
        return !zipEntry.isDirectory() && !zipEntry.getName().endsWith(PROJECT_FILE_ENDING);
    }

    private ProjectDescription renameProjectDescriptionReferences(String newProjectName, String oldProjectName, ZipInputStream zipInput,
            Unmarshaller jaxbUnMarshallIndex) throws IOException, JAXBException, XMLStreamException
    {
        // no DTDs or external entities in the project description
        XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
        xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        // Renaming is done on the text before parsing, so the returned description already refers
        // to the new project name; the parser reads the renamed in-memory text, not the zip
        // stream.
        return (ProjectDescription) jaxbUnMarshallIndex.unmarshal(xmlInputFactory.createXMLStreamReader(IOUtils.toInputStream(updateOldReferences(oldProjectName, newProjectName, wrapInMemory(zipInput)),
                StandardCharsets.UTF_8.name()), StandardCharsets.UTF_8.name()));
    }

    public List<RepositoryRelativeFilePath> getCreatedPaths()
    {
        // Returns the live list, not a copy; later create or import calls keep appending to it.
        return createdPaths;
    }

    /**
     * this class contains the result of project import and project extraction from project template steps
     *
     * technically it could be exmplained as a tuple of projectName and projectDescription
     */
    public static final class ProjectNameWithDescription
    {
        /**
         * Holds the project name read from the zip, i.e. the old name.
         */
        private String projectName;
        private ProjectDescription description;

        public ProjectNameWithDescription(String projectName, ProjectDescription description)
        {
            this.projectName = projectName;
            this.description = description;
        }

        public String getProjectName()
        {
            return projectName;
        }

        public ProjectDescription getDescription()
        {
            return description;
        }

        public Version getProjectVersion()
        {
            // Builds a new Version from the description's version string on each call.
            return new Version(description.getVersion());
        }
    }

}
