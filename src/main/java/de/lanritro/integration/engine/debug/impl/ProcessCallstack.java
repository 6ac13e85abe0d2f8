/*
 * Captures where a running process stands: process path, instance id, action id, the document on
 * the pipe, and maps of parameters, placeholders and variables. The parent link chains levels from
 * a nested call up to the root, and getRootProcessInstanceId follows that chain. Two comparisons
 * exist: isSame matches only on action id, process path and the parent chain, while equals and
 * hashCode use every field. convert maps the document type through the whole chain.
 */
package de.lanritro.integration.engine.debug.impl;

import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ProcessCallstack<T> {
	
	private final UUID processInstanceId;
	private final RepositoryPath processPath;
	private final int actionId;
	private final T documentOnPipe;
	private final Map<String, String> parametersOnPipe;
	private final Map<String, String> placeholdersOnPipe;
	private final Map<String, T> variablesOnPipe;
	
	/**
	 * Link to the calling level; null marks the root of the chain.
	 */
	private ProcessCallstack<T> parent;
	
	public ProcessCallstack(final RepositoryPath processPath, final UUID processInstanceId, final int actionId,
			final T documentOnPipe, final Map<String, String> parametersOnPipe,
			final Map<String, String> placeholdersOnPipe, final Map<String, T> variablesOnPipe) {
		// Builds a root level with no parent.
		this(processPath, processInstanceId, actionId, documentOnPipe, parametersOnPipe, placeholdersOnPipe,
				variablesOnPipe, null);
	}

	public ProcessCallstack(final RepositoryPath processPath, final UUID processInstanceId, final int actionId,
			final T documentOnPipe, final Map<String, String> parametersOnPipe,
			final Map<String, String> placeholdersOnPipe, final Map<String, T> variablesOnPipe,
			final ProcessCallstack<T> parent) {
		this.processPath = processPath;
		this.processInstanceId = processInstanceId;
		this.actionId = actionId;
		this.documentOnPipe = documentOnPipe;
		// Stores read-only views over the caller's maps, so callers of the getters cannot write
		// through them, but later changes made by the caller to its own maps stay visible here.
		// Passing a null map throws NullPointerException.
		this.parametersOnPipe = Collections.unmodifiableMap(parametersOnPipe);
		this.placeholdersOnPipe = Collections.unmodifiableMap(placeholdersOnPipe);
		this.variablesOnPipe = Collections.unmodifiableMap(variablesOnPipe);
		this.parent = parent;
	}

	public String getRepository() {
		return processPath.getRepository();
	}

	public String getProject() {
		return processPath.getProject();
	}

	public RepositoryPath getProcessPath() {
		return processPath;
	}

	public UUID getProcessInstanceId() {
		return processInstanceId;
	}
	
	public UUID getRootProcessInstanceId() {
		// Recurses through parent links to the top. For a chain root, child, grandchild, calling
		// this on grandchild returns root's instance id. A level without a parent returns its own
		// id.
		return getParent().map(ProcessCallstack::getRootProcessInstanceId).orElse(processInstanceId);
	}

	public int getActionId() {
		return actionId;
	}

	public Map<String, String> getParametersOnPipe() {
		return parametersOnPipe;
	}

	public Map<String, String> getPlaceholdersOnPipe() {
		return placeholdersOnPipe;
	}

	public Map<String, T> getVariablesOnPipe() {
		return variablesOnPipe;
	}

	public Optional<T> getDocumentOnPipe() {
		return Optional.ofNullable(documentOnPipe);
	}

	public Optional<ProcessCallstack<T>> getParent() {
		return Optional.ofNullable(parent);
	}
	
	/**
	 * Looser than equals: it ignores instance id, document and the three maps. Two callstacks from
	 * different process instances still match if they stopped at the same action in the same
	 * process with the same parent chain.
	 */
	public boolean isSame(ProcessCallstack<?> otherProcessCallstack) {
		if (this == otherProcessCallstack)
			return true;

		if (otherProcessCallstack == null)
			return false;

		if (actionId != otherProcessCallstack.actionId)
			return false;

		// Both chains must have the same depth; a parent on only one side makes them differ.
		if (parent == null) {
			if (otherProcessCallstack.parent != null)
				return false;
		} else if (!parent.isSame(otherProcessCallstack.parent)) {
			return false;
		}

		// Compared after the parent chain, so a mismatch at an upper level is found before the
		// paths are checked.
		if (processPath == null) {
			if (otherProcessCallstack.processPath != null)
				return false;
		} else if (!processPath.equals(otherProcessCallstack.processPath)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Combines every field, including the whole parent chain, so it agrees with equals. Its
		// cost grows with the depth of the chain.
		result = prime * result + actionId;
		result = prime * result + ((documentOnPipe == null) ? 0 : documentOnPipe.hashCode());
		result = prime * result + ((parametersOnPipe == null) ? 0 : parametersOnPipe.hashCode());
		result = prime * result + ((parent == null) ? 0 : parent.hashCode());
		result = prime * result + ((placeholdersOnPipe == null) ? 0 : placeholdersOnPipe.hashCode());
		result = prime * result + ((processInstanceId == null) ? 0 : processInstanceId.hashCode());
		result = prime * result + ((processPath == null) ? 0 : processPath.hashCode());
		result = prime * result + ((variablesOnPipe == null) ? 0 : variablesOnPipe.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class check, so an instance of a subclass never equals a plain ProcessCallstack.
		if (getClass() != obj.getClass())
			return false;
		@SuppressWarnings("rawtypes")
		ProcessCallstack other = (ProcessCallstack) obj;
		if (actionId != other.actionId)
			return false;
		if (documentOnPipe == null) {
			if (other.documentOnPipe != null)
				return false;
		} else if (!documentOnPipe.equals(other.documentOnPipe))
			return false;
		if (parametersOnPipe == null) {
			if (other.parametersOnPipe != null)
				return false;
		} else if (!parametersOnPipe.equals(other.parametersOnPipe))
			return false;
		// Recurses up the parent chain; two levels are equal only if all their ancestors are equal
		// too.
		if (parent == null) {
			if (other.parent != null)
				return false;
		} else if (!parent.equals(other.parent))
			return false;
		if (placeholdersOnPipe == null) {
			if (other.placeholdersOnPipe != null)
				return false;
		} else if (!placeholdersOnPipe.equals(other.placeholdersOnPipe))
			return false;
		if (processInstanceId == null) {
			if (other.processInstanceId != null)
				return false;
		} else if (!processInstanceId.equals(other.processInstanceId))
			return false;
		if (processPath == null) {
			if (other.processPath != null)
				return false;
		} else if (!processPath.equals(other.processPath))
			return false;
		if (variablesOnPipe == null) {
			if (other.variablesOnPipe != null)
				return false;
		} else if (!variablesOnPipe.equals(other.variablesOnPipe))
			return false;
		return true;
	}

	/**
	 * A null source returns null, and this also ends the recursion over parent links at the root.
	 */
	public static <S, T> ProcessCallstack<T> convert(final ProcessCallstack<S> source, final Function<S, T> converter) {
	    if (source == null) {
		return null;
	    }
		// Copies the variables into a new map with the same keys and converted values.
		// Collectors.toMap throws NullPointerException if the converter returns null for any
		// value.
		final Map<String, T> variablesOnPipe = source.variablesOnPipe.entrySet().stream()
				.collect(Collectors.toMap(Map.Entry::getKey, entry-> converter.apply(entry.getValue())));
		// Parameters and placeholders are passed on as they are and wrapped again by the
		// constructor. The converter sees the document even when it is null, and the parent is
		// converted recursively.
		return new ProcessCallstack<>(source.processPath, source.processInstanceId, source.actionId,
				converter.apply(source.documentOnPipe), source.parametersOnPipe, source.placeholdersOnPipe,
				variablesOnPipe, convert(source.parent, converter));
	}
}
