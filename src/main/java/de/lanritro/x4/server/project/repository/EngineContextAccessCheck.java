/*
 * Decides whether the running engine context may access a path that belongs to a process. It walks
 * the path's chain of parent processes outward and requires each parent to equal the next entry
 * taken from the end of a copy of the context's process stack. A mismatch, or running out of
 * entries, throws PrivateFileAccessException, while a path with no parent process passes at once.
 * The ProjectPath overload builds the RepositoryPath from the context's user id.
 */
package de.lanritro.x4.server.project.repository;

import de.lanritro.integration.engine.context.api.EngineContext;
import de.lanritro.x4.server.project.ProjectPath;
import de.lanritro.x4.server.project.repository.exception.PrivateFileAccessException;
import de.lanritro.x4.server.shared.project.beans.PathSegments;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

public class EngineContextAccessCheck {

	/**
	 * Supplies the user id for every path built here and the process stack checked against.
	 */
	private final EngineContext engineContext;

	public EngineContextAccessCheck(EngineContext engineContext) {
		super();
		this.engineContext = engineContext;
	}

	/**
	 * Builds the path with the same user id and false flag as pullProcessFromStack, so both sides
	 * of the equality checks are built alike.
	 */
	public void checkPrivateFileAccess(String projectNamen, ProjectPath projectPaht) {
		RepositoryPath processRepositoryPath =  new RepositoryPath(engineContext.getUserId(), projectNamen, false,
				projectPaht.getProjectSegments());
		checkPrivateFileAccess(processRepositoryPath);
	}

	/**
	 * Polls a copy of the stack, so the context's own stack is left unchanged. Example: a file
	 * whose parent is process A, whose parent is B, with a stack ending B, A: A is polled and
	 * matches, then B matches, the chain ends, and access is allowed.
	 */
	public void checkPrivateFileAccess(RepositoryPath repositoryPathToAccess) {
		// read item which should be a process
		Optional<RepositoryPath> parentProces = repositoryPathToAccess.getParentProcess();

		// the first item on the stack had to be the parent or the starter itself which are private valid
		Deque<String> processStack = new LinkedList<String>(engineContext.getProcessStack());
		// Each parent process uses at least one stack entry. If the stack runs out before the
		// chain of parents ends, access is refused.
		while (parentProces.isPresent()) {
			if (processStack.isEmpty()) {
				throw new PrivateFileAccessException(
						"It is not allowed to read the private file: " + repositoryPathToAccess.toRepositoryPathString());
			} else {
				RepositoryPath stackProcessRepositoryPath = pullProcessFromStack(processStack);
				stackProcessRepositoryPath = workaroundForProcessStartCheck(repositoryPathToAccess, processStack, stackProcessRepositoryPath);

				// Entries cannot be skipped, so any other process on the stack between two
				// expected parents causes a refusal.
				if (!parentProces.get().equals(stackProcessRepositoryPath)) {
					throw new PrivateFileAccessException("It is not allowed to read the private file \"" + repositoryPathToAccess.toRepositoryPathString() + "\" in the context of \""
							+ stackProcessRepositoryPath.toRepositoryPathString()+"\"");
				} else {
					parentProces = parentProces.get().getParentProcess();
				}
			}
		}
	}

	/**
	 * With a stack holding only P while private process P is being started, P is polled, matches
	 * the accessed path and is skipped, and the now empty stack leads to the start refusal.
	 */
	private RepositoryPath workaroundForProcessStartCheck(RepositoryPath repositoryPathToAccess, Deque<String> processStack, RepositoryPath stackProcessRepositoryPath) {
		//if the accessed path is the process on top of the stack itself (e.g. on process startup)
		//we pull the next entry from the stack
		if (repositoryPathToAccess.equals(stackProcessRepositoryPath)) {
			if (processStack.isEmpty()) {
				throw new PrivateFileAccessException(
						"It is not allowed to start the private process: " + repositoryPathToAccess.toRepositoryPathString());										
			}
			stackProcessRepositoryPath = pullProcessFromStack(processStack);
		}
		return stackProcessRepositoryPath;
	}

	private RepositoryPath pullProcessFromStack(Deque<String> processStack) {
		// Each entry is split into segments, the first taken as the project name and the rest as
		// the path within it, so an entry must yield at least one segment.
		List<String> stackProcessSegments = PathSegments.toPathSegments(processStack.pollLast());
		return new RepositoryPath(
				engineContext.getUserId(),
				stackProcessSegments.get(0),			
				false,
				stackProcessSegments.subList(1, stackProcessSegments.size()));
	}

}
