/*
 * Resolves an explorer by repository name and project name.
 */
package de.lanritro.x4.server.project;

/**
 * Hands out the explorer of a project of a repository.
 */
public interface ProjectExplorerProvider {

    ProjectExplorer get(String repository, String project);
}
