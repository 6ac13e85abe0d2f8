/*
 * Keeps one engine context per thread, so code running inside a process can reach that process's
 * project without passing it along. create installs a context and returns a scope whose close
 * restores the context that was there before, so scopes nest in try-with-resources. getProjects
 * gathers the explorers of all repositories from the registry singleton.
 */
package de.lanritro.x4.server.project.repository;

import de.lanritro.integration.engine.context.api.EngineContext;
import de.lanritro.x4.server.project.ProjectExplorer;
import de.lanritro.x4.server.shared.project.beans.PathSegments;

import java.util.ArrayList;
import java.util.List;

/**
 * The projects of all repositories, and the project of the process that runs on the current
 * thread.
 */
public final class Projects {

    /**
     * An unset value means no process is current on the thread.
     */
    private static final ThreadLocal<EngineContext> CONTEXT = new ThreadLocal<>();

    private Projects() {
    }

    /**
     * Makes the process of the context the current one of this thread until the returned scope is
     * closed; closing brings back the process that was current before.
     */
    public static ProjectContext create(EngineContext engineContext) {
        // The previous context is captured before the new one is set, so closing nested scopes in
        // reverse order restores each outer context in turn.
        ProjectContext scope = new ProjectContext(CONTEXT.get());
        CONTEXT.set(engineContext);
        return scope;
    }

    /**
     * The explorers of the projects of every repository.
     */
    public static List<InternalProjectExplorer> getProjects() {
        RepositoryRegistry registry = RepositoryRegistry.getInstance();
        List<InternalProjectExplorer> projects = new ArrayList<>();
        for (String repository : registry.getRepositoryNames()) {
            projects.addAll(registry.getRepository(repository).getProjectExplorers());
        }
        return projects;
    }

    /**
     * The explorer of the current process's project (the first segment of its name, in the
     * repository of its user). Reading a private file through it is checked against the process.
     *
     * @throws IllegalStateException when no process is current on this thread
     */
    public static ProjectExplorer getProjectExplorer() {
        EngineContext engineContext = CONTEXT.get();
        if (engineContext == null) {
            throw new IllegalStateException("No process runs on this thread.");
        }
        // The project is the first segment of the workflow name, e.g. segments [P, x.wrf] belong
        // to project P.
        String project = PathSegments.toPathSegments(engineContext.getWorkflowName()).get(0);
        HasRepositoryListener repository = RepositoryRegistry.getInstance().getRepository(engineContext.getUserId());
        // A new wrapper around the user's repository is made on each call and carries the context
        // for its checks.
        return new EngineContextRepository(repository, engineContext).getProjectExplorer(project);
    }

    public static final class ProjectContext implements AutoCloseable {
        private final EngineContext previous;

        private ProjectContext(EngineContext previous) {
            this.previous = previous;
        }

        @Override
        public void close() {
            // When no context was current before, the thread-local entry is removed rather than
            // set to null.
            if (previous == null) {
                CONTEXT.remove();
            } else {
                CONTEXT.set(previous);
            }
        }
    }
}
