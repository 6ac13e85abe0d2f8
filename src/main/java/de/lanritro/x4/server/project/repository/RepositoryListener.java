/*
 * The callbacks a repository calls around project and file changes. beforeWrite returns a
 * replacement stream directly. The copy, import and move hooks instead return an
 * InputStreamProcessing, which is applied to the content that is then stored at the target.
 * RepositoryListenerAdapter supplies do-nothing defaults for all of them.
 */
package de.lanritro.x4.server.project.repository;

import de.lanritro.x4.server.shared.project.beans.Project;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import java.io.InputStream;

/**
 * Told about changes of a repository. The "before" callbacks may replace the content that is
 * written, copied, moved or imported.
 */
public interface RepositoryListener {

    void afterCreate(Project project);

    void beforeDelete(Project project);

    void projectUpdated(Project project);

    /**
     * Gets both the deleted path and the project it belonged to.
     */
    void afterDelete(RepositoryPath path, Project project);

    /**
     * @return the content to write instead, or the given stream
     */
    InputStream beforeWrite(RepositoryPath path, boolean existingFile, InputStream inputStream);

    /**
     * existingFile matches the flag given to beforeWrite, telling an overwrite from a new file.
     */
    void afterWrite(RepositoryPath path, boolean existingFile);

    InputStreamProcessing beforeCopy(RepositoryPath source, RepositoryPath target, InputStream inputStream);

    void afterCopy(RepositoryPath source, RepositoryPath target);

    InputStreamProcessing beforeImport(RepositoryPath path, InputStream inputStream);

    void afterImport(RepositoryPath path);

    InputStreamProcessing beforeMove(RepositoryPath source, RepositoryPath target, InputStream inputStream);

    void afterMove(RepositoryPath source, RepositoryPath target);

    /**
     * What a listener makes of the content of a file that is copied, moved or imported. The stream
     * handed to the "before" callback is the current content; the result of process is stored at
     * the target.
     */
    interface InputStreamProcessing {

        /**
         * Hands back its argument untouched; noProcessing returns this one shared instance.
         */
        InputStreamProcessing NONE = inputStream -> inputStream;

        /**
         * Receives the current content and returns what is stored at the target, which may be the
         * same stream.
         */
        InputStream process(InputStream inputStream);

        /**
         * Keeps the content as it is; the repository then copies the file without reading it.
         */
        static InputStreamProcessing noProcessing() {
            return NONE;
        }
    }
}
