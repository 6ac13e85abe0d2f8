/*
 * A FilePath for paths inside one project folder that adds only constructors; the no-argument form
 * is the folder itself, given as the empty path marked as a folder.
 */
package de.lanritro.x4.server.project.repository.internal.beans;

import de.lanritro.x4.server.shared.project.beans.FilePath;

/**
 * A path inside one project folder; the empty path is the project folder itself.
 */
public class ProjectRelativeFilePath extends FilePath {

    public ProjectRelativeFilePath() {
        this("", true);
    }

    public ProjectRelativeFilePath(String path, boolean isFolder) {
        super(path, isFolder);
    }

    public ProjectRelativeFilePath(String path, String realPath, boolean isFolder) {
        super(path, realPath, isFolder);
    }
}
