/*
 * A read-only repository over a fixed set of InternalInMemoryProjectExplorer objects, indexed by
 * project name. Each repository path is turned into a ProjectPath and handed to the explorer of
 * the named project; an unknown project makes getProjectExplorer throw
 * ProjectPathNotFoundException. search reads every non-binary file of the chosen projects as UTF-8
 * text. It returns copies of those projects that hold only the matching files.
 */
package de.lanritro.x4.server.project.repository.internal;

import de.lanritro.x4.server.exceptions.ProjectException;
import de.lanritro.x4.server.project.ProjectPath;
import de.lanritro.x4.server.project.repository.AbstractReadOnlyRepository;
import de.lanritro.x4.server.project.repository.InternalProjectExplorer;
import de.lanritro.x4.server.project.repository.exception.ProjectPathNotFoundException;
import de.lanritro.x4.server.shared.project.beans.Project;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;
import de.lanritro.x4.server.shared.project.rest.beans.SearchOptions;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.google.common.io.ByteStreams;

/**
 * A repository of projects held in memory; it can only be read.
 */
public class InternalInMemoryRepository extends AbstractReadOnlyRepository {

    private final String name;
    /**
     * LinkedHashMap keeps the order the projects were given in. A later project with the same name
     * replaces the earlier one but keeps its position.
     */
    private final Map<String, InternalInMemoryProjectExplorer> projects = new LinkedHashMap<>();

    public InternalInMemoryRepository(String name, List<InternalInMemoryProjectExplorer> projects) {
        this.name = name;
        projects.forEach(p -> this.projects.put(p.getProjectName(), p));
    }

    @Override
    public String getRepositoryName() {
        return name;
    }

    @Override
    public List<String> getProjectNames() {
        // A copy, so callers cannot change the index through it.
        return new ArrayList<>(projects.keySet());
    }

    @Override
    public List<Project> getProjects() {
        return projects.values().stream().map(InternalProjectExplorer::getProject).collect(Collectors.toList());
    }

    @Override
    public boolean existsProject(String projectName) {
        return projects.containsKey(projectName);
    }

    @Override
    public Project getProject(String projectName) {
        return getProjectExplorer(projectName).getProject();
    }

    @Override
    public InternalProjectExplorer getProjectExplorer(String projectName) {
        InternalInMemoryProjectExplorer explorer = projects.get(projectName);
        if (explorer == null) {
            throw new ProjectPathNotFoundException("Project \"" + projectName + "\" does not exist in repository \"" + name + "\".");
        }
        return explorer;
    }

    @Override
    public List<InternalProjectExplorer> getProjectExplorers() {
        return new ArrayList<>(projects.values());
    }

    @Override
    public boolean isLibrary(String project) {
        // Only a property value equal to Boolean.TRUE counts; a missing property or any other
        // value gives false, and an unknown project throws through getProject.
        return getProject(project).getProjectProperties().getProperty("library").map(Boolean.TRUE::equals).orElse(false);
    }

    @Override
    public LocalDateTime getLastModifiedTime(RepositoryPath path) {
        return getProjectExplorer(path.getProject()).getLastModifiedTime(toProjectPath(path));
    }

    @Override
    public InputStream read(RepositoryPath path) {
        return getProjectExplorer(path.getProject()).read(toProjectPath(path));
    }

    @Override
    public boolean exists(RepositoryPath path) {
        // existsProject is checked first, so an unknown project gives false instead of the
        // exception getProjectExplorer would throw.
        return existsProject(path.getProject()) && getProjectExplorer(path.getProject()).exists(toProjectPath(path));
    }

    @Override
    public boolean isDirectory(RepositoryPath path) {
        // A path is a directory when it exists and the entries the Project returns for it include
        // a folder or a path longer than it. For a file "a/b.xsl" the only entry is the file
        // itself, so the answer is false.
        return exists(path) && getProject(path.getProject()).getAllFilesAndEmptyDirectories(path).stream()
                .anyMatch(p -> p.isFolder() || p.getPathSegments().size() > path.getPathSegments().size());
    }

    @Override
    public List<Project> search(SearchOptions searchOptions) {
        // Plain search text is quoted, so characters such as "." or "*" match literally. A
        // case-insensitive search also folds Unicode case.
        String regex = searchOptions.isRegularExpression() ? searchOptions.getSearchText() : Pattern.quote(searchOptions.getSearchText());
        Pattern pattern = Pattern.compile(regex, searchOptions.isCaseSensitive() ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        List<Project> result = new ArrayList<>();
        for (Project project : getProjects()) {
            // A null or empty project list means every project is searched.
            if (searchOptions.getProjects() != null && !searchOptions.getProjects().isEmpty()
                    && !searchOptions.getProjects().contains(project.getName())) {
                continue;
            }
            // Every non-binary file is read in full on each search; one failed read ends the whole
            // search with an exception.
            List<RepositoryPath> found = project.getAllFilesAndEmptyDirectories().stream()
                    .filter(p -> !p.isFolder() && !p.getFileType().isBinary())
                    .filter(p -> pattern.matcher(readText(p)).find())
                    .collect(Collectors.toList());
            if (!found.isEmpty()) {
                // The new Project keeps the original's repository, name, id, type and properties,
                // and carries only the matching paths.
                result.add(new Project(project.getRepository(), project.getName(), project.getProjectId(), project.getProjectType(),
                        project.getProjectProperties(), found));
            }
        }
        return result;
    }

    private String readText(RepositoryPath path) {
        try (InputStream in = read(path)) {
            // The bytes are decoded as UTF-8 whatever the file's own encoding is.
            return new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new ProjectException(e);
        }
    }

    private static ProjectPath toProjectPath(RepositoryPath path) {
        // Only the folder flag and the path segments are carried over; the project name has
        // already been used to pick the explorer.
        return new ProjectPath(path.isFolder(), path.getPathSegments());
    }
}
