/*
 * Gives read-only repositories a base in which every modifying, importing, exporting,
 * reference-searching and migrating operation throws UnsupportedProjectOperationException. Only
 * reloading, listing outdated projects and reporting editability return normally. reloadProject
 * re-reads through the subclass's getProject. The fixed answers of getOutdatedProjects and
 * isEditable describe a repository that never changes through this class.
 */
package de.lanritro.x4.server.project.repository;

import de.lanritro.x4.server.project.repository.exception.UnsupportedProjectOperationException;
import de.lanritro.x4.server.shared.project.beans.Project;
import de.lanritro.x4.server.shared.project.beans.ProjectType;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;
import de.lanritro.x4.server.shared.project.rest.beans.SearchOptions;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;

/** This repository does not support any writing operation
 * 
 *
 */
public abstract class AbstractReadOnlyRepository implements HasRepositoryListener {

	/**
	 * Include and exclude count as writes and always throw, as does every operation below except
	 * the reload, outdated-project and editability methods.
	 */
	@Override
	public void include(RepositoryPath repositoryPath) {
		throw new UnsupportedProjectOperationException();
	}

	@Override
	public void exclude(RepositoryPath repositoryPath) {
		throw new UnsupportedProjectOperationException();
	}

	/**
	 * Reference searches and unused-reference lookups throw too, although they only read, so
	 * callers cannot use them on a read-only repository.
	 */
	@Override
	public List<Project> findReferences(RepositoryPath searchPath) {
		throw new UnsupportedProjectOperationException();
	}

	@Override
	public Project findUnusedProjectReferences(RepositoryPath projectFolder) {
		throw new UnsupportedProjectOperationException();
	}

	/**
	 * Exports are refused as well, so no export stream can come from this class unless a subclass
	 * overrides these methods.
	 */
	@Override
	public InputStream exportProject(String projectName) {
		throw new UnsupportedProjectOperationException();
	}

	@Override
	public InputStream exportPrivateFiles(RepositoryPath path) {
		throw new UnsupportedProjectOperationException();
	}

	@Override
	public Project createProject(String projectName, ProjectType projectType) {
		throw new UnsupportedProjectOperationException();
	}

	@Override
	public void write(RepositoryPath path, InputStream inputStream) {
		throw new UnsupportedProjectOperationException();
	}

	@Override
	public void create(RepositoryPath path) {
		throw new UnsupportedProjectOperationException();
	}

	@Override
	public void deleteProject(String projectName) {
		throw new UnsupportedProjectOperationException();
	}

	@Override
	public void deleteProjectWithWebService(String projectName, List<RepositoryPath> deleteWebServiceReferences) {
		throw new UnsupportedProjectOperationException();
	}

	@Override
	public void delete(RepositoryPath path) {
		throw new UnsupportedProjectOperationException();
	}

	@Override
	public void copyProject(String sourceProjectName, String targetProjectName) {
		throw new UnsupportedProjectOperationException();
	}

	@Override
	public void copy(RepositoryPath sourcePath, RepositoryPath targetPath) {
		throw new UnsupportedProjectOperationException();
	}

	@Override
	public void renameProject(String sourceProjectName, String targetProjectName, boolean updateReferences) {
		throw new UnsupportedProjectOperationException();
	}

	@Override
	public void move(RepositoryPath sourcePath, RepositoryPath targetPath, boolean updateReferences) {
		throw new UnsupportedProjectOperationException();
	}

	@Override
	public Project createProjectFromTemplate(String newProjectName, String id) {
		throw new UnsupportedProjectOperationException();
	}

	@Override
	public void replace(SearchOptions searchOptions, String newText) {
		throw new UnsupportedProjectOperationException();
	}

	@Override
	public Project updateProjectProperties(String projectName, String key, Object value) {
		throw new UnsupportedProjectOperationException();
	}

	/**
	 * The list overload of delete is refused separately from the single-path delete, so overriding
	 * one does not enable the other.
	 */
	@Override
	public void delete(List<RepositoryPath> paths) {
		throw new UnsupportedProjectOperationException();
	}

	@Override
	public Project importProject(String project, InputStream input) {
		throw new UnsupportedProjectOperationException();
	}

	@Override
	public Project importFileWithPrivateFiles(String repository, String project, String path, InputStream inputStream) {
		throw new UnsupportedProjectOperationException();
	}

	/**
	 * Unlike the refused operations this returns normally, so a reload across several repositories
	 * does not fail on a read-only one.
	 */
	@Override
	public void reloadProjects() {
		// nothing to reload
	}
	
	/**
	 * Reloading one project is just a fresh lookup through the subclass's getProject, so its
	 * result, including for an unknown name, is whatever getProject returns.
	 */
	@Override
	public Project reloadProject(String projectName) {
		return getProject(projectName);
	}

	@Override
	public Project migrateProject(String project) {
		throw new UnsupportedProjectOperationException();
	}

	/**
	 * Nothing counts as outdated because migrateProject is refused. The returned empty list is
	 * immutable, so callers must not add to it.
	 */
	@Override
	public List<Project> getOutdatedProjects() {
		return Collections.emptyList();
	}

	/**
	 * Returning false lets callers learn that the write operations above would throw, without
	 * having to call them.
	 */
	@Override
	public boolean isEditable() {
		return false;
	}

	

}
