/*
 * Wraps another repository and forwards nearly every call to it unchanged, adding engine-context
 * handling at two points. read first runs an access check built from the engine context. Every
 * project explorer handed out, whether singly or in a list, is wrapped in an
 * EngineContextProjectExplorer bound to that same context. All other operations, including writes,
 * deletes, exports and listener registration, go straight to the delegate, so its state and events
 * are the ones callers see.
 */
package de.lanritro.x4.server.project.repository;

import de.lanritro.integration.engine.context.api.EngineContext;
import de.lanritro.x4.server.shared.project.beans.Project;
import de.lanritro.x4.server.shared.project.beans.ProjectType;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;
import de.lanritro.x4.server.shared.project.rest.beans.SearchOptions;

import java.io.InputStream;
import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

class EngineContextRepository implements HasRepositoryListener {
    /**
     * Receives every call; this class keeps no repository state of its own.
     */
    private final HasRepositoryListener delegate;
    /**
     * Built once in the constructor from the same context that wraps the explorers, so checked
     * reads and wrapped explorers share one context.
     */
    private final EngineContextAccessCheck accessCheck;
    /**
     * Kept to wrap each explorer returned by getProjectExplorer and getProjectExplorers.
     */
    private final EngineContext engineContext;

    public EngineContextRepository(HasRepositoryListener delegate, EngineContext engineContext) {
        this.delegate = delegate;
        this.engineContext = engineContext;
        this.accessCheck = new EngineContextAccessCheck(engineContext);
    }

    @Override
    public void include(RepositoryPath repositoryPath) {
        delegate.include(repositoryPath);
    }

    @Override
    public void exclude(RepositoryPath repositoryPath) {
        delegate.exclude(repositoryPath);
    }

    @Override
    public InternalProjectExplorer getProjectExplorer(String projectName) {
        // A fresh wrapper is created on each call around whatever explorer the delegate returns,
        // so callers never receive the delegate's explorer directly.
        return new EngineContextProjectExplorer(delegate.getProjectExplorer(projectName), engineContext);
    }

    @Override
    public List<Project> getProjects() {
        return delegate.getProjects();
    }

    @Override
    public List<InternalProjectExplorer> getProjectExplorers() {
        // Each delegate explorer is wrapped in turn, and the cast step changes the stream's
        // element type to InternalProjectExplorer so the collected list matches the return type.
        // An empty delegate list gives an empty list.
        return delegate.getProjectExplorers().stream()
                .map(e -> new EngineContextProjectExplorer(e, engineContext))
                .map(InternalProjectExplorer.class::cast)
                .collect(Collectors.toList());
    }

    @Override
    public List<String> getProjectNames() {
        return delegate.getProjectNames();
    }

    @Override
    public Project updateProjectProperties(String projectName, String key, Object value) {
        // Property changes are forwarded untouched; any notification of listeners is left to the
        // delegate.
        return delegate.updateProjectProperties(projectName, key, value);
    }

    @Override
    public String getRepositoryName() {
        return delegate.getRepositoryName();
    }

    @Override
    public boolean isLibrary(String project) {
        return delegate.isLibrary(project);
    }

    @Override
    public List<Project> findReferences(RepositoryPath searchPath) {
        return delegate.findReferences(searchPath);
    }

    @Override
    public Project findUnusedProjectReferences(RepositoryPath projectFolder) {
        return delegate.findUnusedProjectReferences(projectFolder);
    }

    @Override
    public LocalDateTime getLastModifiedTime(RepositoryPath path) {
        return delegate.getLastModifiedTime(path);
    }

    @Override
    public InputStream exportProject(String projectName) {
        // The export comes from the delegate as is, without passing through the access check that
        // read uses.
        return delegate.exportProject(projectName);
    }

    @Override
    public InputStream exportPrivateFiles(RepositoryPath path) {
        return delegate.exportPrivateFiles(path);
    }

    @Override
    public Project createProject(String projectName, ProjectType projectType) {
        return delegate.createProject(projectName, projectType);
    }

    @Override
    public Project getProject(String projectName) {
        return delegate.getProject(projectName);
    }

    @Override
    public boolean existsProject(String projectName) {
        return delegate.existsProject(projectName);
    }

    @Override
    public InputStream read(RepositoryPath path) {
        // The check runs before the delegate opens anything. Its result is not used, so it can
        // only stop the read by throwing, and in that case no stream is created.
        accessCheck.checkPrivateFileAccess(path);
        return delegate.read(path);
    }

    @Override
    public void write(RepositoryPath path, InputStream inputStream) {
        // Writes are forwarded without a check; read is the only method here that consults
        // accessCheck.
        delegate.write(path, inputStream);
    }

    @Override
    public boolean exists(RepositoryPath path) {
        return delegate.exists(path);
    }

    @Override
    public void create(RepositoryPath path) {
        delegate.create(path);
    }

    @Override
    public void deleteProject(String projectName) {
        delegate.deleteProject(projectName);
    }

    @Override
    public void deleteProjectWithWebService(String projectName, List<RepositoryPath> deleteWebServiceReferences) {
        delegate.deleteProjectWithWebService(projectName, deleteWebServiceReferences);
    }

    @Override
    public void delete(RepositoryPath path) {
        delegate.delete(path);
    }

    @Override
    public void delete(List<RepositoryPath> paths) {
        delegate.delete(paths);
    }

    @Override
    public void copyProject(String sourceProjectName, String targetProjectName) {
        delegate.copyProject(sourceProjectName, targetProjectName);
    }

    @Override
    public void copy(RepositoryPath sourcePath, RepositoryPath targetPath) {
        delegate.copy(sourcePath, targetPath);
    }

    @Override
    public void renameProject(String sourceProjectName, String targetProjectName, boolean updateReferences) {
        delegate.renameProject(sourceProjectName, targetProjectName, updateReferences);
    }

    @Override
    public void move(RepositoryPath sourcePath, RepositoryPath targetPath, boolean updateReferences) {
        delegate.move(sourcePath, targetPath, updateReferences);
    }

    @Override
    public boolean isDirectory(RepositoryPath path) {
        return delegate.isDirectory(path);
    }

    @Override
    public Project createProjectFromTemplate(String newProjectName, String id) {
        return delegate.createProjectFromTemplate(newProjectName, id);
    }

    @Override
    public List<Project> search(SearchOptions searchOptions) {
        return delegate.search(searchOptions);
    }

    @Override
    public void replace(SearchOptions searchOptions, String newText) {
        delegate.replace(searchOptions, newText);
    }

    @Override
    public Project importProject(String project, InputStream inputStream) {
        return delegate.importProject(project, inputStream);
    }

    @Override
    public Project importFileWithPrivateFiles(String repository, String project, String path, InputStream inputStream) {
        return delegate.importFileWithPrivateFiles(repository, project, path, inputStream);
    }

    @Override
    public void reloadProjects() {
        delegate.reloadProjects();
    }

    @Override
    public Project reloadProject(String project) {
        return delegate.reloadProject(project);
    }

    @Override
    public Project migrateProject(String project) {
        return delegate.migrateProject(project);
    }

    @Override
    public List<Project> getOutdatedProjects() {
        return delegate.getOutdatedProjects();
    }

    @Override
    public void addListener(RepositoryListener listener) {
        // Listeners are held by the delegate, so they are notified of changes the delegate makes,
        // including those routed through this wrapper.
        delegate.addListener(listener);
    }

    @Override
    public void removeListener(RepositoryListener listener) {
        delegate.removeListener(listener);
    }

    @Override
    public boolean isEditable() {
        // Editability is whatever the delegate reports; the wrapper adds no restriction of its
        // own.
        return delegate.isEditable();
    }
}
