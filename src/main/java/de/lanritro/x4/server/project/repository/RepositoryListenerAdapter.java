/*
 * Implements every callback as doing nothing, so a subclass overrides only the hooks it needs. The
 * after-hooks are empty and beforeWrite passes its stream on unchanged. The copy, import and move
 * hooks return the shared no-processing instance, so content stays untouched unless a subclass
 * overrides them.
 */
package de.lanritro.x4.server.project.repository;

import de.lanritro.x4.server.shared.project.beans.Project;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import java.io.InputStream;

/**
 * A listener that changes nothing; subclasses override the callbacks they need.
 */
public abstract class RepositoryListenerAdapter implements RepositoryListener {

    @Override
    public void afterCreate(Project project) {
    }

    @Override
    public void beforeDelete(Project project) {
    }

    @Override
    public void projectUpdated(Project project) {
    }

    @Override
    public void afterDelete(RepositoryPath path, Project project) {
    }

    @Override
    public InputStream beforeWrite(RepositoryPath path, boolean existingFile, InputStream inputStream) {
        // The argument itself is returned, still unread, so the caller can consume it.
        return inputStream;
    }

    @Override
    public void afterWrite(RepositoryPath path, boolean existingFile) {
    }

    @Override
    public InputStreamProcessing beforeCopy(RepositoryPath source, RepositoryPath target, InputStream inputStream) {
        // Returning the shared noProcessing instance, rather than a new identity lambda, lets the
        // repository copy without reading, as the RepositoryListener interface documents.
        return InputStreamProcessing.noProcessing();
    }

    @Override
    public void afterCopy(RepositoryPath source, RepositoryPath target) {
    }

    @Override
    public InputStreamProcessing beforeImport(RepositoryPath path, InputStream inputStream) {
        // Same as beforeCopy: content is imported unchanged.
        return InputStreamProcessing.noProcessing();
    }

    @Override
    public void afterImport(RepositoryPath path) {
    }

    @Override
    public InputStreamProcessing beforeMove(RepositoryPath source, RepositoryPath target, InputStream inputStream) {
        // Same as beforeCopy: content is moved unchanged.
        return InputStreamProcessing.noProcessing();
    }

    @Override
    public void afterMove(RepositoryPath source, RepositoryPath target) {
    }
}
