/*
 * Maps logical RepositoryPaths to disk paths through toFilePath and leaves the disk work to
 * FileSystemAccess, while project content comes from the shared FileSystemPathImage cache,
 * rescanned when stale or after whole-project changes. Changes follow one order: check names and
 * existence, let the listeners' before-callbacks see or transform content, change the disk, then
 * send the after-callbacks. Id, type and properties live in the JAXB description file, which
 * getProject rereads on every call. Search and replace read each non-binary file as UTF-8 text,
 * and replace writes back through write so listeners take part.
 */
package de.lanritro.x4.server.project.repository;

import com.google.common.io.ByteStreams;

import de.lanritro.x4.server.exceptions.ProjectException;
import de.lanritro.x4.server.exceptions.RepositoryException;
import de.lanritro.x4.server.project.repository.FileSystemPathImage.FileSystemContent;
import de.lanritro.x4.server.project.repository.exception.ProjectPathNotFoundException;
import de.lanritro.x4.server.project.repository.internal.beans.ProjectRelativeFilePath;
import de.lanritro.x4.server.project.repository.internal.beans.RepositoryRelativeFilePath;
import de.lanritro.x4.server.shared.project.beans.PathSegments;
import de.lanritro.x4.server.shared.project.beans.Project;
import de.lanritro.x4.server.shared.project.beans.ProjectDescription;
import de.lanritro.x4.server.shared.project.beans.ProjectProperties;
import de.lanritro.x4.server.shared.project.beans.ProjectType;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;
import de.lanritro.x4.server.shared.project.beans.Version;
import de.lanritro.x4.server.shared.project.rest.beans.SearchOptions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

/**
 * A repository kept in the folder &lt;root&gt;/&lt;name&gt;: each sub-folder is a project, and
 * the private files of a file "x" lie in the sibling folder "x.virtual". A project may have a
 * description "&lt;project&gt;/&lt;project&gt;.project" with its id, type, properties and
 * version; without one the project is of type ESB, has no properties, and its id is derived from
 * repository and project name. The description is not part of the project's content. Changes
 * are reported to the listeners.
 */
class FileSystemRepository implements HasRepositoryListener {

    /**
     * Appended to the project name to name the description file, so project "p" is described by
     * "p/p.project".
     */
    static final String PROJECT_FILE_ENDING = ".project";

    /** Project property that lists the excluded paths of a project, one per line. */
    static final String EXCLUDED_PATHS_PROPERTY = "excludedPaths";

    /** Project property that marks a project as a library. */
    static final String LIBRARY_PROPERTY = "library";

    /**
     * One shared context for every read and write of descriptions; a JAXBException here becomes a
     * RepositoryException thrown during class initialization, which the JVM wraps in
     * ExceptionInInitializerError.
     */
    private static final JAXBContext DESCRIPTION_CONTEXT = createDescriptionContext();

    private final String name;
    /**
     * Disk access below this repository's folder, taking RepositoryRelativeFilePath values such as
     * those toFilePath builds.
     */
    private final FileSystemAccess<RepositoryRelativeFilePath> files;
    /**
     * Copy-on-write list, so the many forEach loops over listeners iterate a snapshot, and a
     * listener added or removed during a callback does not disturb the loop.
     */
    private final List<RepositoryListener> listeners = new CopyOnWriteArrayList<>();

    FileSystemRepository(String name) {
        this.name = name;
        this.files = new FileSystemAccess<>(RepositoryRelativeFilePath.class, name);
    }

    private static JAXBContext createDescriptionContext() {
        try {
            return JAXBContext.newInstance(ProjectDescription.class);
        } catch (JAXBException e) {
            throw new RepositoryException("Could not create JAXB context.", e);
        }
    }

    @Override
    public String getRepositoryName() {
        return name;
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public void addListener(RepositoryListener listener) {
        // The contains check keeps a listener from being registered twice, which would deliver
        // every event to it twice.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(RepositoryListener listener) {
        listeners.remove(listener);
    }

    // projects

    @Override
    public List<String> getProjectNames() {
        // Lists one level below the repository folder and keeps folders whose getRealPath() is
        // null, sorted by name, so the project order is stable.
        return files.list(new RepositoryRelativeFilePath("", true), 1).stream()
                .filter(RepositoryRelativeFilePath::isFolder)
                .filter(p -> p.getRealPath() == null)
                .map(RepositoryRelativeFilePath::getFileName)
                .sorted()
                .collect(Collectors.toList());
    }

    @Override
    public List<Project> getProjects() {
        return getProjectNames().stream().map(this::getProject).collect(Collectors.toList());
    }

    @Override
    public boolean existsProject(String projectName) {
        // The name check comes first, so null or malformed names give false without touching the
        // disk.
        return isValidName(projectName) && files.isDirectory(new RepositoryRelativeFilePath(projectName, true));
    }

    @Override
    public Project getProject(String projectName) {
        if (!existsProject(projectName)) {
            // Missing and invalid names both end here, since existsProject is false for either.
            throw new ProjectPathNotFoundException("Project \"" + projectName + "\" does not exist in repository \"" + name + "\".");
        }
        // Content comes from the path image, while id, type and properties are read fresh from the
        // description on every call.
        return toProject(projectName, readContent(projectName));
    }

    @Override
    public InternalProjectExplorer getProjectExplorer(String projectName) {
        requireValidName(projectName);
        // Only the name is checked, not existence, so an explorer for a missing project is created
        // and its calls fail later.
        return new FileSystemProjectExplorer(this, projectName);
    }

    @Override
    public List<InternalProjectExplorer> getProjectExplorers() {
        return getProjectNames().stream().map(this::getProjectExplorer).collect(Collectors.toList());
    }

    @Override
    public Project createProject(String projectName, ProjectType projectType) {
        requireNewProject(projectName);
        files.create(new RepositoryRelativeFilePath(projectName, true));
        // The description is written before getProject, so the returned project already carries
        // the new random id and the given type instead of the name-derived defaults; it is stamped
        // with the current version.
        writeDescription(projectName, new ProjectDescription(Version.getCurrentVersion().toString(), UUID.randomUUID(), projectType,
                new ProjectProperties()));
        Project project = getProject(projectName);
        // Listeners hear afterCreate only once the folder and the description are in place.
        listeners.forEach(l -> l.afterCreate(project));
        return project;
    }

    /**
     * The template is the zip "Templates/Project/&lt;id&gt;.x4projecttemplate" of repository "0".
     */
    @Override
    public Project createProjectFromTemplate(String newProjectName, String id) {
        requireNewProject(newProjectName);
        ProjectFromTemplateZipCreator creator = new ProjectFromTemplateZipCreator(files);
        // The template is read twice, first for its project name and description, then for its
        // files; the project name found in the template is handed to the creator along with the
        // new name.
        ProjectFromTemplateZipCreator.ProjectNameWithDescription details = creator.getProjectDetailsFromTemplate(id, newProjectName);
        creator.createProjectFromTemplate(id, name, newProjectName, details.getProjectName());
        files.create(new RepositoryRelativeFilePath(newProjectName, true));
        ProjectDescription template = details.getDescription();
        // Only type and properties come from the template; the version is current and the id is
        // new, so two projects made from one template never share an id.
        writeDescription(newProjectName, new ProjectDescription(Version.getCurrentVersion().toString(), UUID.randomUUID(),
                template.getProjectType(), template.getProjectProperties()));
        Project project = getProject(newProjectName);
        listeners.forEach(l -> l.afterCreate(project));
        return project;
    }

    @Override
    public Project updateProjectProperties(String projectName, String key, Object value) {
        Project project = getProject(projectName);
        ProjectProperties properties = project.getProjectProperties();
        // The property is set on the loaded properties object, which is then written back whole.
        properties.setProperty(key, value);
        // readVersion keeps the stored version, so changing a property does not mark an outdated
        // project as migrated.
        writeDescription(projectName, new ProjectDescription(readVersion(projectName), project.getProjectId(), project.getProjectType(),
                properties));
        Project updated = getProject(projectName);
        listeners.forEach(l -> l.projectUpdated(updated));
        return updated;
    }

    @Override
    public boolean isLibrary(String project) {
        // Only a stored Boolean TRUE counts; a missing property or any other value, such as the
        // string "true", gives false.
        return getProject(project).getProjectProperties().getProperty(LIBRARY_PROPERTY).map(Boolean.TRUE::equals).orElse(false);
    }

    /**
     * The copy gets a new id.
     */
    @Override
    public void copyProject(String sourceProjectName, String targetProjectName) {
        // The source is loaded first, so a missing source fails before the target name is checked
        // or anything is copied.
        Project source = getProject(sourceProjectName);
        requireNewProject(targetProjectName);
        files.copy(new RepositoryRelativeFilePath(sourceProjectName, true), new RepositoryRelativeFilePath(targetProjectName, true));
        // The copied folder still holds the source's description under the source's name,
        // "target/source.project", which readContent would list as ordinary content; it is removed
        // before the target's own description is written.
        files.delete(new RepositoryRelativeFilePath(targetProjectName + "/" + sourceProjectName + PROJECT_FILE_ENDING));
        // Version, type and properties come from the source.
        writeDescription(targetProjectName, new ProjectDescription(readVersion(sourceProjectName), UUID.randomUUID(),
                source.getProjectType(), source.getProjectProperties()));
        // reloadContent rescans the target first, so the path image knows the copied files before
        // listeners get the project.
        Project project = reloadContent(targetProjectName);
        listeners.forEach(l -> l.afterCreate(project));
    }

    /**
     * With updateReferences, "source/" becomes "target/" in the text files of all projects.
     */
    @Override
    public void renameProject(String sourceProjectName, String targetProjectName, boolean updateReferences) {
        Project source = getProject(sourceProjectName);
        requireNewProject(targetProjectName);
        // Listeners see the rename as a delete of the old project followed by afterCreate of the
        // new one; beforeDelete runs while the source still exists.
        listeners.forEach(l -> l.beforeDelete(source));
        files.move(new RepositoryRelativeFilePath(sourceProjectName, true), new RepositoryRelativeFilePath(targetProjectName, true));
        RepositoryRelativeFilePath oldDescription = new RepositoryRelativeFilePath(
                targetProjectName + "/" + sourceProjectName + PROJECT_FILE_ENDING);
        // The description moved along with the folder still carries the old name; when present it
        // is renamed to "target/target.project", so id, type and properties survive.
        if (files.exists(oldDescription)) {
            files.move(oldDescription, descriptionPath(targetProjectName));
        }
        // The old name is rescanned as well as the new one, since its folder is gone from that
        // place.
        FileSystemPathImage.INSTANCE.scanFileSystem(name, sourceProjectName);
        Project project = reloadContent(targetProjectName);
        listeners.forEach(l -> l.afterCreate(project));
        if (updateReferences) {
            // Runs after afterCreate and goes through write, so every rewritten file also reaches
            // the listeners' beforeWrite and afterWrite.
            replace(new SearchOptions(sourceProjectName + "/", true, false), targetProjectName + "/");
        }
    }

    @Override
    public void deleteProject(String projectName) {
        Project project = getProject(projectName);
        // Listeners get only beforeDelete for the project; the files removed by files.delete get
        // no afterDelete events.
        listeners.forEach(l -> l.beforeDelete(project));
        files.delete(new RepositoryRelativeFilePath(projectName, true));
    }

    @Override
    public void deleteProjectWithWebService(String projectName, List<RepositoryPath> deleteWebServiceReferences) {
        // The listed paths are deleted one by one, each with its own existence check and
        // afterDelete events, before the project; a missing path throws and the project stays.
        delete(deleteWebServiceReferences);
        deleteProject(projectName);
    }

    /**
     * Entries: "&lt;project&gt;.project" and the files by their place on disk, below the project.
     */
    @Override
    public InputStream exportProject(String projectName) {
        // Called only for its check, so a missing project throws ProjectPathNotFoundException
        // before any export stream is made.
        getProject(projectName);
        return new ProjectExporter(getProjectExplorer(projectName)).export();
    }

    /**
     * Takes a zip as exportProject makes it; the project keeps the id of its description.
     */
    @Override
    public Project importProject(String project, InputStream inputStream) {
        requireNewProject(project);
        // The whole zip is held in memory because it is read twice, once for the description and
        // once for the files, and a stream cannot be rewound.
        byte[] zip = toByteArray(inputStream);
        ProjectFromTemplateZipCreator creator = new ProjectFromTemplateZipCreator(files);
        ProjectFromTemplateZipCreator.ProjectNameWithDescription details = creator.readProjectDetails(project,
                new ByteArrayInputStream(zip));
        creator.importProjectFiles(name, project, details.getProjectName(), new ByteArrayInputStream(zip));
        files.create(new RepositoryRelativeFilePath(project, true));
        ProjectDescription description = details.getDescription();
        // Unlike a template, an import keeps the description's version and id; only a missing id
        // is replaced with a random one, so an imported project can count as outdated.
        writeDescription(project, new ProjectDescription(description.getVersion(),
                description.getProjectId() == null ? UUID.randomUUID() : description.getProjectId(), description.getProjectType(),
                description.getProjectProperties()));
        Project imported = reloadContent(project);
        listeners.forEach(l -> l.afterCreate(imported));
        return imported;
    }

    @Override
    public void reloadProjects() {
        // Rescans the whole repository, then sends projectUpdated to each listener for every
        // project.
        FileSystemPathImage.INSTANCE.scanFileSystem(name);
        getProjects().forEach(p -> listeners.forEach(l -> l.projectUpdated(p)));
    }

    @Override
    public Project reloadProject(String project) {
        // Forces a rescan of this project even when the path image still counts as current.
        Project reloaded = reloadContent(project);
        listeners.forEach(l -> l.projectUpdated(reloaded));
        return reloaded;
    }

    @Override
    public Project migrateProject(String project) {
        // Rewrites only the version; a project that had no description gets one here, which fixes
        // its name-derived id and ESB type as stored values.
        Project current = getProject(project);
        writeDescription(project, new ProjectDescription(Version.getCurrentVersion().toString(), current.getProjectId(),
                current.getProjectType(), current.getProjectProperties()));
        Project migrated = getProject(project);
        listeners.forEach(l -> l.projectUpdated(migrated));
        return migrated;
    }

    @Override
    public List<Project> getOutdatedProjects() {
        Version current = Version.getCurrentVersion();
        // Reads each stored version from the description without loading content, and loads the
        // full project only for those older than the current version.
        return getProjectNames().stream()
                .filter(p -> new Version(readVersion(p)).compareTo(current) < 0)
                .map(this::getProject)
                .collect(Collectors.toList());
    }

    // files

    @Override
    public boolean exists(RepositoryPath path) {
        return files.exists(toFilePath(path));
    }

    @Override
    public boolean isDirectory(RepositoryPath path) {
        return files.isDirectory(toFilePath(path));
    }

    @Override
    public LocalDateTime getLastModifiedTime(RepositoryPath path) {
        // Existence is checked first, so a missing path throws ProjectPathNotFoundException naming
        // its x4db path.
        requireExisting(path);
        return files.getLastModifiedTime(toFilePath(path));
    }

    @Override
    public InputStream read(RepositoryPath path) {
        requireExisting(path);
        return files.read(toFilePath(path));
    }

    @Override
    public void write(RepositoryPath path, InputStream inputStream) {
        RepositoryRelativeFilePath filePath = toFilePath(path);
        // Measured before the write, so listeners can tell a new file from an overwritten one.
        boolean existingFile = files.exists(filePath);
        InputStream content = inputStream;
        // The listeners form a chain in registration order: each beforeWrite gets the stream the
        // previous one returned, and the last result is what reaches disk. Example: with listeners
        // A then B, the disk gets B's result applied to A's result.
        for (RepositoryListener listener : listeners) {
            content = listener.beforeWrite(path, existingFile, content);
        }
        files.write(filePath, content);
        listeners.forEach(l -> l.afterWrite(path, existingFile));
    }

    /**
     * Package-private and without beforeWrite, so appended content is never transformed; listeners
     * hear only afterWrite.
     */
    void append(RepositoryPath path, InputStream inputStream) {
        RepositoryRelativeFilePath filePath = toFilePath(path);
        boolean existingFile = files.exists(filePath);
        files.append(filePath, inputStream);
        listeners.forEach(l -> l.afterWrite(path, existingFile));
    }

    @Override
    public void create(RepositoryPath path) {
        RepositoryRelativeFilePath filePath = toFilePath(path);
        // Passed to afterWrite, so creating a folder that already exists is announced like an
        // overwrite rather than a new entry.
        boolean existing = files.exists(filePath);
        files.create(filePath);
        listeners.forEach(l -> l.afterWrite(path, existing));
    }

    /**
     * A file goes with its private files, a folder with its content.
     */
    @Override
    public void delete(RepositoryPath path) {
        requireExisting(path);
        // The project is loaded before deleting, so afterDelete listeners receive it as it was,
        // still listing the removed paths.
        Project project = getProject(path.getProject());
        List<RepositoryRelativeFilePath> deleted = files.delete(toFilePath(path));
        // files.delete returns every removed entry, a file's private files included, and each gets
        // its own afterDelete.
        deleted.forEach(d -> listeners.forEach(l -> l.afterDelete(toRepositoryPath(d), project)));
    }

    @Override
    public void delete(List<RepositoryPath> paths) {
        paths.forEach(this::delete);
    }

    /**
     * A file is copied with its private files. When a listener processes the content of a
     * copied file, the target gets the processed content.
     */
    @Override
    public void copy(RepositoryPath sourcePath, RepositoryPath targetPath) {
        requireExisting(sourcePath);
        // before() opens the source and calls each listener's beforeCopy with it, collecting what
        // each returns; for a folder the listeners get null.
        List<RepositoryListener.InputStreamProcessing> processings = before(sourcePath,
                (in) -> listeners.stream().map(l -> l.beforeCopy(sourcePath, targetPath, in)));
        Map<RepositoryRelativeFilePath, RepositoryRelativeFilePath> copied = files.copy(toFilePath(sourcePath), toFilePath(targetPath));
        // Only the target file itself is rewritten by the processings; its copied private files
        // stay as copied.
        process(targetPath, processings);
        // afterCopy fires once per copied pair, for the file and for each of its private files.
        copied.forEach((s, t) -> listeners.forEach(l -> l.afterCopy(toRepositoryPath(s), toRepositoryPath(t))));
    }

    /**
     * With updateReferences, the source's path ("project/path") becomes the target's in the text
     * files of all projects.
     */
    @Override
    public void move(RepositoryPath sourcePath, RepositoryPath targetPath, boolean updateReferences) {
        requireExisting(sourcePath);
        List<RepositoryListener.InputStreamProcessing> processings = before(sourcePath,
                (in) -> listeners.stream().map(l -> l.beforeMove(sourcePath, targetPath, in)));
        // Listeners answered beforeMove before the disk move, while the source could still be
        // read.
        Map<RepositoryRelativeFilePath, RepositoryRelativeFilePath> moved = files.move(toFilePath(sourcePath), toFilePath(targetPath));
        process(targetPath, processings);
        moved.forEach((s, t) -> listeners.forEach(l -> l.afterMove(toRepositoryPath(s), toRepositoryPath(t))));
        if (updateReferences) {
            // Example: moving "p/a.xsl" to "p/b.xsl" replaces the text of the source's repository
            // path string with the target's in every text file of every project.
            replace(new SearchOptions(sourcePath.toRepositoryPathString(), true, false), targetPath.toRepositoryPathString());
        }
    }

    /**
     * Removes the path from the project's excluded paths (property "excludedPaths").
     */
    @Override
    public void include(RepositoryPath repositoryPath) {
        // No existence check here, so a path can be included again after it was deleted.
        Set<String> excluded = getExcludedPaths(repositoryPath.getProject());
        excluded.remove(repositoryPath.toProjectPathString());
        // An empty set stores null for the property rather than an empty string; going through
        // updateProjectProperties rewrites the description and fires projectUpdated.
        updateProjectProperties(repositoryPath.getProject(), EXCLUDED_PATHS_PROPERTY,
                excluded.isEmpty() ? null : String.join("\n", excluded));
    }

    /**
     * Adds the path to the project's excluded paths (property "excludedPaths").
     */
    @Override
    public void exclude(RepositoryPath repositoryPath) {
        requireExisting(repositoryPath);
        Set<String> excluded = getExcludedPaths(repositoryPath.getProject());
        // The set ignores a path that is already excluded, so excluding twice stores it once.
        excluded.add(repositoryPath.toProjectPathString());
        updateProjectProperties(repositoryPath.getProject(), EXCLUDED_PATHS_PROPERTY, String.join("\n", excluded));
    }

    private Set<String> getExcludedPaths(String project) {
        // The stored value is split on "\n" into an insertion-ordered mutable set, which include
        // and exclude change and join back.
        return getProject(project).getProjectProperties().getProperty(EXCLUDED_PATHS_PROPERTY)
                .map(v -> new LinkedHashSet<>(Arrays.asList(v.toString().split("\n"))))
                .orElseGet(LinkedHashSet::new);
    }

    @Override
    public InputStream exportPrivateFiles(RepositoryPath path) {
        requireExisting(path);
        // Existence is checked first; the exporter reads through the explorer of the path's
        // project.
        return new FileExporter(path, getProjectExplorer(path.getProject())).export();
    }

    /**
     * Entries are the place on disk below "path", e.g. "x.wrf" and "x.wrf.virtual/a.xsl" as
     * exportPrivateFiles makes them. Each file is announced with beforeImport and afterImport.
     */
    @Override
    public Project importFileWithPrivateFiles(String repository, String project, String path, InputStream inputStream) {
        // Target folder of the import, as logical segments to which each entry name is appended.
        List<String> folder = PathSegments.toPathSegments(path);
        try (ZipInputStream zip = new ZipInputStream(inputStream)) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                List<String> realSegments = new ArrayList<>(folder);
                realSegments.addAll(PathSegments.toPathSegments(entry.getName()));
                // Any ".." segment is refused with a ProjectException before anything of that
                // entry is written; entries imported before it stay.
                if (realSegments.contains("..")) {
                    throw new ProjectException("The zip entry " + entry.getName() + " points outside of the project");
                }
                // Entry names describe the disk layout, so they are turned back into logical
                // segments: "x.wrf.virtual/a.xsl" below the folder becomes the private file a.xsl
                // of x.wrf.
                RepositoryPath target = new RepositoryPath(name, project, entry.isDirectory(),
                        PathSegments.convertRealPathToVirtualPath(realSegments));
                if (entry.isDirectory()) {
                    files.create(toFilePath(target));
                } else {
                    // Read into bytes so every listener can get a fresh copy of the original
                    // content.
                    byte[] content = ByteStreams.toByteArray(zip);
                    InputStream processed = new ByteArrayInputStream(content);
                    for (RepositoryListener listener : listeners) {
                        // Each beforeImport sees the original bytes, but its processing is applied
                        // to the stream the earlier listeners produced; with listeners A then B,
                        // the disk gets B's processing of A's result.
                        processed = listener.beforeImport(target, new ByteArrayInputStream(content)).process(processed);
                    }
                    files.write(toFilePath(target), processed);
                }
                // afterImport fires for folder entries as well as for files.
                listeners.forEach(l -> l.afterImport(target));
                zip.closeEntry();
            }
        } catch (IOException e) {
            // Closing the ZipInputStream on the way out also closes the caller's stream.
            throw new ProjectException(e);
        }
        return getProject(project);
    }

    // search

    @Override
    public List<Project> findReferences(RepositoryPath searchPath) {
        // The searched path itself is removed from each hit project, and projects left with no
        // files are dropped, so a file counts as referenced only by other files.
        return search(new SearchOptions(searchPath.toRepositoryPathString(), true, false)).stream()
                .map(p -> withContent(p, p.getAllFilesAndEmptyDirectories().stream()
                        .filter(f -> !f.equals(searchPath))
                        .collect(Collectors.toList())))
                .filter(p -> !p.getAllFilesAndEmptyDirectories().isEmpty())
                .collect(Collectors.toList());
    }

    @Override
    public Project findUnusedProjectReferences(RepositoryPath projectFolder) {
        // Calls findReferences for each file below the folder, and each call searches every text
        // file of every project, so the cost grows with the number of files times the repository's
        // size.
        Project project = getProject(projectFolder.getProject());
        return withContent(project, project.getAllFilesAndEmptyDirectories(projectFolder).stream()
                .filter(p -> !p.isFolder())
                .filter(p -> findReferences(p).isEmpty())
                .collect(Collectors.toList()));
    }

    @Override
    public List<Project> search(SearchOptions searchOptions) {
        Pattern pattern = toPattern(searchOptions);
        List<Project> result = new ArrayList<>();
        for (Project project : getSearchedProjects(searchOptions)) {
            // Reads every non-binary file of each searched project as UTF-8 and keeps it if the
            // pattern occurs anywhere in it, since find, not matches, is used.
            List<RepositoryPath> found = textFiles(project).stream()
                    .filter(p -> pattern.matcher(readText(p)).find())
                    .collect(Collectors.toList());
            if (!found.isEmpty()) {
                // A result project lists only its matching files as content.
                result.add(withContent(project, found));
            }
        }
        return result;
    }

    @Override
    public void replace(SearchOptions searchOptions, String newText) {
        Pattern pattern = toPattern(searchOptions);
        for (Project project : getSearchedProjects(searchOptions)) {
            for (RepositoryPath path : textFiles(project)) {
                Matcher matcher = pattern.matcher(readText(path));
                // Files without a match are not rewritten, so their listeners and timestamps are
                // untouched.
                if (matcher.find()) {
                    // In plain-text mode the replacement is quoted, so "$" and "\" in newText stay
                    // literal; in regex mode "$1" inserts the first group.
                    String replaced = matcher.replaceAll(searchOptions.isRegularExpression() ? newText : Matcher.quoteReplacement(newText));
                    // Goes through write, so the listeners' beforeWrite may still change the text
                    // and afterWrite reports each rewritten file; content is always written as
                    // UTF-8.
                    write(path, new ByteArrayInputStream(replaced.getBytes(StandardCharsets.UTF_8)));
                }
            }
        }
    }

    // helpers

    void writeDescription(String projectName, OutputStream os) {
        RepositoryRelativeFilePath descriptionPath = descriptionPath(projectName);
        // A stored description is copied byte for byte; only a project without one gets a
        // generated description, with id, type and properties as toProject derives them and the
        // version passed as an empty string.
        if (files.exists(descriptionPath)) {
            try (InputStream is = files.read(descriptionPath)) {
                ByteStreams.copy(is, os);
            } catch (IOException e) {
                throw new ProjectException(e);
            }
        } else {
            Project project = getProject(projectName);
            marshal(new ProjectDescription("", project.getProjectId(), project.getProjectType(), project.getProjectProperties()), os);
        }
    }

    /**
     * The logical path on the repository: "project/x.wrf/a.xsl" lies on disk at
     * "project/x.wrf.virtual/a.xsl".
     */
    RepositoryRelativeFilePath toFilePath(RepositoryPath path) {
        // Checked first, so an invalid project name fails before any path is built.
        requireValidName(path.getProject());
        List<String> virtual = new ArrayList<>();
        virtual.add(path.getProject());
        virtual.addAll(path.getPathSegments());
        List<String> real = new ArrayList<>();
        real.add(path.getProject());
        // The project segment is kept as it is; only the segments after it pass through
        // convertVirtualPathToRealPath, and both strings travel in the returned path.
        real.addAll(PathSegments.convertVirtualPathToRealPath(path.getPathSegments()));
        return new RepositoryRelativeFilePath(PathSegments.pathSegmentsAsString(virtual), PathSegments.pathSegmentsAsString(real),
                path.isFolder());
    }

    private RepositoryPath toRepositoryPath(RepositoryRelativeFilePath path) {
        List<String> segments = path.getSegments();
        // The first segment names the project; the rest become the path inside it.
        return new RepositoryPath(name, segments.get(0), path.isFolder(), segments.subList(1, segments.size()));
    }

    private Project toProject(String projectName, List<RepositoryPath> content) {
        ProjectDescription description = readDescription(projectName);
        // Without a stored id, a name-based UUID of "repository/project" in UTF-8 is used, so the
        // same project gets the same id on every load until a description is written.
        UUID id = description == null || description.getProjectId() == null
                ? UUID.nameUUIDFromBytes((name + "/" + projectName).getBytes(StandardCharsets.UTF_8))
                : description.getProjectId();
        ProjectType type = description == null || description.getProjectType() == null ? ProjectType.ESB : description.getProjectType();
        ProjectProperties properties = description == null ? new ProjectProperties() : description.getProjectProperties();
        return new Project(name, projectName, id, type, properties, content);
    }

    private Project withContent(Project project, List<RepositoryPath> content) {
        // Copies every field but the content, which search results use to list only the matching
        // files.
        return new Project(project.getRepository(), project.getName(), project.getProjectId(), project.getProjectType(),
                project.getProjectProperties(), content);
    }

    /**
     * The files and empty folders from the path image; a project the image does not know yet is
     * scanned first.
     */
    private List<RepositoryPath> readContent(String projectName) {
        FileSystemPathImage image = FileSystemPathImage.INSTANCE;
        FileSystemContent content = image.getFileSystemImage(name, projectName);
        // The cached image is used only while isCurrent accepts its last scan time; otherwise this
        // project alone is rescanned and the image is read again.
        if (!image.isCurrent(content.lastScan)) {
            image.scanFileSystem(name, projectName);
            content = image.getFileSystemImage(name, projectName);
        }
        // The description is filtered out by its project-relative path "project.project", so it
        // never appears as content.
        ProjectRelativeFilePath description = new ProjectRelativeFilePath(projectName + PROJECT_FILE_ENDING, false);
        // Works on a copy of the image's list and sorts by project path string, so the content
        // order does not depend on the scan order.
        return new ArrayList<>(content.content).stream()
                .filter(p -> !p.equals(description))
                .map(p -> new RepositoryPath(name, projectName, p.isFolder(), p.getSegments()))
                .sorted(Comparator.comparing(RepositoryPath::toProjectPathString))
                .collect(Collectors.toList());
    }

    private Project reloadContent(String projectName) {
        // Rescans unconditionally, unlike readContent.
        FileSystemPathImage.INSTANCE.scanFileSystem(name, projectName);
        return getProject(projectName);
    }

    private RepositoryRelativeFilePath descriptionPath(String projectName) {
        return new RepositoryRelativeFilePath(projectName + "/" + projectName + PROJECT_FILE_ENDING);
    }

    private ProjectDescription readDescription(String projectName) {
        RepositoryRelativeFilePath descriptionPath = descriptionPath(projectName);
        // An absent description gives null, which toProject and readVersion turn into defaults.
        if (!files.exists(descriptionPath)) {
            return null;
        }
        try (InputStream is = files.read(descriptionPath)) {
            // A new Unmarshaller per call, since JAXB unmarshallers are not thread-safe while the
            // shared context is.
            return (ProjectDescription) DESCRIPTION_CONTEXT.createUnmarshaller().unmarshal(is);
        } catch (IOException | JAXBException e) {
            throw new ProjectException("Could not read the description of project \"" + projectName + "\".", e);
        }
    }

    private String readVersion(String projectName) {
        ProjectDescription description = readDescription(projectName);
        return description == null || description.getVersion() == null ? "" : description.getVersion();
    }

    private void writeDescription(String projectName, ProjectDescription description) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Marshalled fully into memory before writing, so a marshalling error leaves the old
        // description on disk untouched; files.write is called directly, so listeners are not
        // told.
        marshal(description, os);
        files.write(descriptionPath(projectName), new ByteArrayInputStream(os.toByteArray()));
    }

    private void marshal(ProjectDescription description, OutputStream os) {
        try {
            // A fresh Marshaller per call, as JAXB marshallers are not thread-safe.
            Marshaller marshaller = DESCRIPTION_CONTEXT.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.marshal(description, os);
        } catch (JAXBException e) {
            throw new ProjectException("Could not write a project description.", e);
        }
    }

    /**
     * Opens the source file (a folder gives null) for the "before" callbacks and collects their
     * processings.
     */
    private List<RepositoryListener.InputStreamProcessing> before(RepositoryPath source,
            Function<InputStream, java.util.stream.Stream<RepositoryListener.InputStreamProcessing>> callbacks) {
        if (isDirectory(source)) {
            return callbacks.apply(null).collect(Collectors.toList());
        }
        // collect runs inside the try: the stream is lazy, so without it the listeners would be
        // called after the input was closed.
        try (InputStream in = read(source)) {
            return callbacks.apply(in).collect(Collectors.toList());
        } catch (IOException e) {
            throw new ProjectException(e);
        }
    }

    /**
     * Rewrites the target file when a listener processes its content.
     */
    private void process(RepositoryPath target, List<RepositoryListener.InputStreamProcessing> processings) {
        // Compared by identity, so a processing counts as none only if it is the very object
        // noProcessing() returns.
        if (isDirectory(target) || processings.stream().allMatch(p -> p == RepositoryListener.InputStreamProcessing.noProcessing())) {
            return;
        }
        // Read fully into memory before rewriting, because the same file is read and then
        // overwritten.
        InputStream content = new ByteArrayInputStream(toByteArray(read(target)));
        for (RepositoryListener.InputStreamProcessing processing : processings) {
            // Applied in listener order, each to the previous result.
            content = processing.process(content);
        }
        // Written with files.write directly, so this rewrite triggers no beforeWrite or
        // afterWrite.
        files.write(toFilePath(target), content);
    }

    private List<Project> getSearchedProjects(SearchOptions searchOptions) {
        List<String> projects = searchOptions.getProjects();
        // Null or empty means all projects; a named project that does not exist throws
        // ProjectPathNotFoundException from getProject.
        if (projects == null || projects.isEmpty()) {
            return getProjects();
        }
        return projects.stream().map(this::getProject).collect(Collectors.toList());
    }

    private List<RepositoryPath> textFiles(Project project) {
        return project.getAllFilesAndEmptyDirectories().stream()
                .filter(p -> !p.isFolder() && !p.getFileType().isBinary())
                .collect(Collectors.toList());
    }

    private Pattern toPattern(SearchOptions searchOptions) {
        // Plain text is quoted, so "." or "*" in it match only themselves.
        String regex = searchOptions.isRegularExpression() ? searchOptions.getSearchText() : Pattern.quote(searchOptions.getSearchText());
        // Case-insensitive matching adds UNICODE_CASE, so letters beyond ASCII such as "Ä" and "ä"
        // also match each other.
        return Pattern.compile(regex, searchOptions.isCaseSensitive() ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    private String readText(RepositoryPath path) {
        // Reads the whole file into memory and decodes it as UTF-8, whatever its actual encoding.
        return new String(toByteArray(read(path)), StandardCharsets.UTF_8);
    }

    private static byte[] toByteArray(InputStream inputStream) {
        // Takes ownership of the stream and closes it, so callers such as readText and process
        // need not.
        try (InputStream in = inputStream) {
            return ByteStreams.toByteArray(in);
        } catch (IOException e) {
            throw new ProjectException(e);
        }
    }

    private void requireExisting(RepositoryPath path) {
        if (!exists(path)) {
            throw new ProjectPathNotFoundException("Path \"" + path.toX4dbPathString() + "\" does not exist.");
        }
    }

    private void requireNewProject(String projectName) {
        requireValidName(projectName);
        // Invalid names throw IllegalArgumentException from requireValidName; taken names throw
        // ProjectException here.
        if (existsProject(projectName)) {
            throw new ProjectException("Project \"" + projectName + "\" already exists in repository \"" + name + "\".");
        }
    }

    private static boolean isValidName(String projectName) {
        // Null is invalid; otherwise the whole name must match
        // RepositoryPath.PATTERN_VALID_PATH_SEGMENT, as matches requires, and must not end with
        // PathSegments.VIRTUAL_FOLDER_SUFFIX.
        return projectName != null && RepositoryPath.PATTERN_VALID_PATH_SEGMENT.matcher(projectName).matches()
                && !projectName.endsWith(PathSegments.VIRTUAL_FOLDER_SUFFIX);
    }

    private static void requireValidName(String projectName) {
        if (!isValidName(projectName)) {
            throw new IllegalArgumentException("Invalid project name \"" + projectName + "\".");
        }
    }
}
