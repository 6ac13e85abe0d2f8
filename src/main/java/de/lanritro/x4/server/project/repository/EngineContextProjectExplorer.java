/*
 * Wraps another InternalProjectExplorer and guards reads with an engine-context check. read first
 * runs EngineContextAccessCheck with this explorer's project name and the path, and a refused read
 * throws before the delegate is touched. Every other method forwards unchanged, so listings,
 * existence checks, timestamps and all writes are unguarded.
 */
package de.lanritro.x4.server.project.repository;

import de.lanritro.integration.engine.context.api.EngineContext;
import de.lanritro.x4.server.exceptions.ProjectException;
import de.lanritro.x4.server.project.ProjectPath;
import de.lanritro.x4.server.shared.project.beans.FileType;
import de.lanritro.x4.server.shared.project.beans.Project;

import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

/**
 * this explorer checks if we may read files and then forwards the calls to the
 * delegate
 *
 */
public class EngineContextProjectExplorer implements InternalProjectExplorer {

	/**
	 * Receives every call. Besides the delegate, this class holds only the access check.
	 */
	private final InternalProjectExplorer delegate;
	/**
	 * Built once from the constructor's context, but the check reads the user id and process stack
	 * from the context on each call.
	 */
	private final EngineContextAccessCheck accessCheck;

	public EngineContextProjectExplorer(InternalProjectExplorer delegate, EngineContext engineContext) {
		super();
		this.delegate = delegate;
		this.accessCheck = new EngineContextAccessCheck(engineContext);
	}

	@Override
	public String getProjectName() {
		// The project name given to the access check on read comes from here, so the check uses
		// whatever project the delegate reports.
		return delegate.getProjectName();
	}

	@Override
	public LocalDateTime getLastModifiedTime(ProjectPath path) throws ProjectException {
		return delegate.getLastModifiedTime(path);
	}

	@Override
	public InputStream read(ProjectPath path) throws ProjectException {
		// The check runs before the delegate, so a refused read throws PrivateFileAccessException
		// without opening any stream.
		accessCheck.checkPrivateFileAccess(getProjectName(), path);
		return delegate.read(path);
	}

	@Override
	public List<ProjectPath> getProjectContent() throws ProjectException {
		// Listings are forwarded unfiltered, so callers may see paths that read would refuse.
		return delegate.getProjectContent();
	}

	@Override
	public void exportProjectDescription(OutputStream os) {
		delegate.exportProjectDescription(os);
	}

	@Override
	public void write(ProjectPath path, InputStream inputStream) throws ProjectException {
		// Writes, appends and the structural changes below forward without the access check.
		delegate.write(path, inputStream);
		
	}

	@Override
	public Project getProject() {
		return delegate.getProject();
	}

	@Override
	public Optional<ProjectPath> findProjectConfiguration(FileType fileType) {
		return delegate.findProjectConfiguration(fileType);
	}

	@Override
	public void append(ProjectPath path, InputStream asInputStream) throws ProjectException {
		delegate.append(path, asInputStream);
		
	}

	@Override
	public boolean exists(ProjectPath path) {
		// Existence and modification-time queries also skip the check, so they answer for any
		// path.
		return delegate.exists(path);
	}

	@Override
	public void create(ProjectPath path) throws ProjectException {
		delegate.create(path);		
	}

	@Override
	public void delete(ProjectPath path) throws ProjectException {
		delegate.delete(path);
		
	}

	@Override
	public void move(ProjectPath sourcePath, ProjectPath targetPath) throws ProjectException {
		delegate.move(sourcePath, targetPath);
	}

	@Override
	public void copy(ProjectPath sourcePath, ProjectPath targetPath) throws ProjectException {
		delegate.copy(sourcePath, targetPath);
	}

	@Override
	public void include(ProjectPath path) throws ProjectException {
		delegate.include(path);		
	}

	@Override
	public void exclude(ProjectPath path) throws ProjectException {
		delegate.exclude(path);
		
	}

	@Override
	public List<ProjectPath> getFolderContent(ProjectPath folderPath) {
		return delegate.getFolderContent(folderPath);
	}

	

}
