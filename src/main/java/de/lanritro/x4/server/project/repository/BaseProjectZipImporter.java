/*
 * Recreates an exported project from a zip under a new name. readProjectDetailsFromZip scans one
 * stream for the single .project descriptor, takes the old name from its file name and unmarshals
 * the descriptor against a generated schema after renaming its references. importProject then
 * reads a second stream, because each method closes the stream it gets, and needs that old name.
 * For every entry a subclass chooses the target path, which must stay relative. Directories and
 * files are written through the shared FileSystemAccess, text files with project-name references
 * rewritten and binary files copied byte for byte.
 */
package de.lanritro.x4.server.project.repository;

import com.google.common.io.ByteStreams;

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
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.validation.Schema;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.xml.sax.SAXException;

public abstract class BaseProjectZipImporter {

	/**
	 * Any entry whose name ends with this counts as the descriptor, at any depth. isFile excludes
	 * such entries, so importProject never writes them.
	 */
	protected final static String PROJECT_FILE_ENDING = ".project";

	/**
	 * Pairs the name found in the zip, which is the old name, with the descriptor whose references
	 * are already rewritten to the new name.
	 */
	public static final class ProjectNameWithDescription {
		private String projectName;
		private ProjectDescription description;

		public ProjectNameWithDescription(String projectName, ProjectDescription description) {
			super();
			this.projectName = projectName;
			this.description = description;
		}

		public String getProjectName() {
			return projectName;
		}

		public ProjectDescription getDescription() {
			return description;
		}

		/**
		 * Builds a new Version from the descriptor's version string on each call.
		 */
		public Version getProjectVersion() {
			return new Version(description.getVersion());
		}
	}

	/**
	 * Receives every directory creation and file write made by importProject.
	 */
	private FileSystemAccess<RepositoryRelativeFilePath> fileSystemRepository;

	protected BaseProjectZipImporter(FileSystemAccess<RepositoryRelativeFilePath> fileSystemRepository) {
		super();
		this.fileSystemRepository = fileSystemRepository;
	}

	/**
	 * 
	 * the zip file has to contain only one project descriptor any other will
	 * throw an exception
	 * 
	 * @param newProjectName
	 *            the new project name which sets the references to the project
	 *            itself to this new name
	 * @param zipInput
	 *            the zip to read, it is closed afterwards
	 * @return the old project name with the renamed project description
	 */
	public ProjectNameWithDescription readProjectDetailsFromZip(String newProjectName, ZipInputStream zipInput) {
		// Stays null until a descriptor is read, so a second descriptor entry is detected and
		// rejected.
		ProjectNameWithDescription result = null;
		try (ZipInputStream closeInputStream = zipInput) {
			for (ZipEntry zipEntry = zipInput.getNextEntry(); zipEntry != null; zipEntry = zipInput.getNextEntry()) {
				if (zipEntry.getName().endsWith(PROJECT_FILE_ENDING)) {
					if (result != null) {
						throw new ProjectException("the zip file contains multiple project files");
					}
					//the old project name is the file name without directories and extension
					
					String oldProjectName = FilenameUtils.removeExtension(new File(zipEntry.getName()).getName());
					// A fresh unmarshaller with its schema is built for the descriptor entry.
					// Because only one descriptor is accepted, this runs at most once per
					// successful call.
					Unmarshaller jaxbUnMarshallIndex = createProjectDescriptorUnmarshaller();
					// Reads the rest of the current entry into memory, renames references from the
					// old name to the new one, then unmarshals with validation. A schema violation
					// surfaces as a JAXBException and is wrapped below.
					ProjectDescription projectDescription = renameProjectDescriptionReferences(newProjectName, oldProjectName, zipInput,
							jaxbUnMarshallIndex);
					// For an entry "export/Shop.project" the stored name is "Shop".
					result = new ProjectNameWithDescription(oldProjectName, projectDescription);
				}
				// Skips any unread bytes of the entries that are not descriptors before moving on.
				zipInput.closeEntry();
			}
		} catch (IOException | JAXBException | SAXException e) {
			// IO, JAXB and SAX failures all become the unchecked ProjectException, and the stream
			// is still closed by the try block.
			throw new ProjectException(e);
		}
		// Covers an empty zip as well as a zip without any descriptor entry.
		if (result == null) {
			throw new ProjectException("The zip contains no project description file");
		}
		return result;
	}

	/**
	 * Entries are handled in zip order. An entry that is neither a file nor a directory by the
	 * overridable checks below, such as the descriptor, is skipped.
	 */
	public final void importProject(String projectName, String oldProjectName, String repositoryName, ZipInputStream inputStream) {
		try (ZipInputStream closeInputStream = inputStream) {
			for (ZipEntry zipEntry = closeInputStream.getNextEntry(); zipEntry != null; zipEntry = closeInputStream.getNextEntry()) {
				if (isFile(zipEntry)) {
					createFileFromZip(projectName, oldProjectName, repositoryName, closeInputStream, zipEntry);
				} else if (isDirectory(zipEntry)) {
					createDirectoryFromZip(projectName, zipEntry);
				}
				closeInputStream.closeEntry();
			}
		} catch (IOException e) {
			throw new ProjectException(e);
		}
	}

	/**
	 * takes the zip entry and creates the relative path within the project
	 * 
	 * @param newProjectName
	 * @param zipEntry
	 */
	protected abstract String calculateRepositoryRelativePath(String newProjectName, ZipEntry zipEntry);

	/**
	 * Directory entries and descriptor entries are not files. For example "flows/a.nad" is a file,
	 * while "Shop.project" and "flows/" are not.
	 */
	protected boolean isFile(ZipEntry zipEntry) {
		return !zipEntry.isDirectory() && !zipEntry.getName().endsWith(PROJECT_FILE_ENDING);
	}

	protected boolean isDirectory(ZipEntry zipEntry) {
		return zipEntry.isDirectory();
	}

	/**
	 * Generates a schema from the JAXB context and attaches it, so every unmarshal through the
	 * result validates. It is protected so subclasses can reuse it for other bean classes.
	 */
	protected Unmarshaller createUnmarshaller(Class<?> clazz) throws JAXBException, SAXException {
		JAXBContext jaxbProject = JAXBContext.newInstance(clazz);
		Schema schema = new SchemaFromJaxb().generateSchema(jaxbProject);
		Unmarshaller jaxbUnMarshallIndex = jaxbProject.createUnmarshaller();
		jaxbUnMarshallIndex.setSchema(schema);
		return jaxbUnMarshallIndex;
	}

	/**
	 * Reads only up to the end of the current zip entry and leaves the zip stream open for the
	 * next entry, but holds the whole entry in memory.
	 */
	private ByteArrayInputStream wrapInMemory(ZipInputStream zipInput) throws IOException {
		return new ByteArrayInputStream(ByteStreams.toByteArray(zipInput));
	}

	/**
	 * Rejects a null path, any path with a prefix (for example "/x" or "C:\x"; the -1 returned for
	 * invalid names is rejected too) and any "/" or "\" separated segment equal to "..".
	 * "a/../../x" fails, while "a..b/x" passes because its segment is "a..b".
	 */
	private String requireRelativePath(String segmentPath, ZipEntry zipEntry) {
		if (segmentPath == null || FilenameUtils.getPrefixLength(segmentPath) != 0
				|| Arrays.stream(segmentPath.split("[/\\\\]")).anyMatch(".."::equals)) {
			throw new ProjectException("The zip entry " + zipEntry.getName() + " points outside of the project");
		}
		return segmentPath;
	}

	private void createDirectoryFromZip(String newProjectName, ZipEntry zipEntry) {
		// The subclass's path is validated before anything is created, so a rejected entry stops
		// the import at that point.
		String segmentPath = requireRelativePath(calculateRepositoryRelativePath(newProjectName, zipEntry), zipEntry);
		// The virtual path is derived from the real segments by PathSegments and joined with "/",
		// and the real path is kept alongside. Directories pass true here, where createFileFromZip
		// passes false.
		RepositoryRelativeFilePath repPath = new RepositoryRelativeFilePath(
				String.join("/", PathSegments.convertRealPathToVirtualPath(Arrays.asList(segmentPath.split("/")))), segmentPath, true);
		fileSystemRepository.create(repPath);
	}

	private void createFileFromZip(String newProjectName, String sourceProjectName, String repositoryName, ZipInputStream zipInput,
			ZipEntry zipEntry) throws IOException {
		String segmentPath = requireRelativePath(calculateRepositoryRelativePath(newProjectName, zipEntry), zipEntry);
		RepositoryRelativeFilePath repPath = new RepositoryRelativeFilePath(
				String.join("/", PathSegments.convertRealPathToVirtualPath(Arrays.asList(segmentPath.split("/")))), segmentPath, false);

		// The file type is taken from the path before any rename, and the rename below keeps that
		// type as extension.
		FileType repPathFileType = FileType.valueOf(repPath);
		// Project-named configuration files are renamed only if their name matches the old name
		// case-insensitively and they have parent segments. With old "Shop" and new "Store",
		// "cfg/SHOP.nad" becomes "cfg/Store.nad", while "cfg/Other.nad" keeps its name.
		if (projectFileType(repPath) && repPath.getFileName().equalsIgnoreCase(sourceProjectName + "." + repPathFileType.name())
				&& !repPath.getParentPathSegments().isEmpty()) {
			String parentPath = repPath.getParentPathSegments().stream().collect(Collectors.joining("/"));
			// rename all project files
			repPath = new RepositoryRelativeFilePath(parentPath, true).resolve(newProjectName + "." + repPathFileType.name(), false);
		}

		// Text files are decoded as UTF-8 and get references renamed. wsinc files additionally get
		// the repository name, and wad files the web app path.
		if (!repPathFileType.isBinary()) {
			String stringFile = updateOldReferences(sourceProjectName, newProjectName, zipInput);
			if (repPathFileType == FileType.wsinc) {
				stringFile = updateRepositoryName(stringFile, repositoryName);
			}
			if (repPathFileType == FileType.wad) {
				stringFile = updateWebAppPath(stringFile, sourceProjectName, newProjectName);
			}
			fileSystemRepository.write(repPath, IOUtils.toInputStream(stringFile, StandardCharsets.UTF_8.name()));
		} else {
			// Binary types are copied unchanged, so project-name references inside them are not
			// rewritten.
			fileSystemRepository.write(repPath, wrapInMemory(zipInput));
		}
	}

	/**
	 * Only these eleven types carry the project name in their file name and are renamed on import.
	 */
	private boolean projectFileType(RepositoryRelativeFilePath repPath) {
		FileType fileType = FileType.valueOf(repPath);
		return fileType == FileType.nad || fileType == FileType.wsinc || fileType == FileType.pld || fileType == FileType.wad
				|| fileType == FileType.theme || fileType == FileType.imprint || fileType == FileType.dpr || fileType == FileType.schedule
				|| fileType == FileType.wac || fileType == FileType.login || fileType == FileType.profiling;

	}

	private String updateOldReferences(String sourceProjectName, String newProjectName, InputStream zipEntryInputStream)
			throws IOException {
		// Reads the whole entry into one string, so entry size is bounded by memory.
		String stringFile = IOUtils.toString(zipEntryInputStream, StandardCharsets.UTF_8.toString());
		// it is necessary to exclude only characters which cannot be in the
		// path
		stringFile = stringFile.replaceAll("(?<=[\">]|://|/)" + Pattern.quote(sourceProjectName) + "(?=[/.])", Matcher.quoteReplacement(newProjectName));
		return stringFile;
	}

	private String updateRepositoryName(String fileContent, String user) {
		// Replaces the segment directly after "x4db:/" that is followed by `/` or `.`, so
		// "x4db:/repoA/Shop/x" becomes "x4db:/repoB/Shop/x" for repository name repoB.
		String matchingPattern = "(?<=x4db:/)" + Matcher.quoteReplacement("[A-za-z0-9_-]+") + "(?=[/.])";
		return fileContent.replaceAll(matchingPattern, user);
	}

	/**
	 * Needed because updateOldReferences only renames names followed by `/` or `.`, so an exact
	 * path="Shop" attribute is changed only here, to path="Store".
	 */
	private String updateWebAppPath(String fileContent, String sourceProjectName, String newProjectName) {
		return fileContent.replaceAll("path=\"" + Pattern.quote(sourceProjectName) + "\"", Matcher.quoteReplacement("path=\"" + newProjectName + "\""));
	}

	/**
	 * Builds a new JAXB context and schema on every call.
	 */
	private Unmarshaller createProjectDescriptorUnmarshaller() throws JAXBException, SAXException {
		return createUnmarshaller(ProjectDescription.class);
	}

	private ProjectDescription renameProjectDescriptionReferences(String newProjectName, String oldProjectName, ZipInputStream zipInput,
			Unmarshaller jaxbUnMarshallIndex) throws IOException, JAXBException {
		// The renamed text is re-encoded as UTF-8 before unmarshalling, matching how
		// updateOldReferences decoded it.
		return (ProjectDescription) jaxbUnMarshallIndex
				.unmarshal(IOUtils.toInputStream(updateOldReferences(oldProjectName, newProjectName, wrapInMemory(zipInput)), "UTF-8"));
	}

}
