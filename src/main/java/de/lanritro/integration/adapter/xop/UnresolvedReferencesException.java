/*
 * Exception that carries the set of references that could not be resolved.
 */
package de.lanritro.integration.adapter.xop;

import de.lanritro.Copyright;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

@Copyright("Copyright by Example Vendor. All rights reserved.")
public class UnresolvedReferencesException extends Exception {
	
	private final Set<String> unresolvedReferences;
	
	public UnresolvedReferencesException(Set<String> references) {
		// The set is copied and then wrapped, so later changes to the caller's set do not show
		// through the getter.
		this.unresolvedReferences = Collections.unmodifiableSet(new HashSet<>(references));
	}
	
	/**
	 * Returns an immutable Set of the unresolved references.
	 */
	public Set<String> getUnresolvedRefernces(){
		return unresolvedReferences;
	}

	
}
