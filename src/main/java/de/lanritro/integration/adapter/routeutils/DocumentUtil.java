package de.lanritro.integration.adapter.routeutils;

import de.lanritro.integration.util.x4documents.X4Document;

import java.util.List;
import java.util.Map;

public class DocumentUtil {

	private static final String INPUT = "input";

	/**
	 * resolves an X4Document as input parameter.
	 *
	 * The method takes into account, that the top list for parameter 'input' can
	 * contain an X4Document only - if exchange has no documents, the top list
	 * will be empty.
	 *
	 * If a list is given, its first document is returned.
	 */
	public static X4Document resolveDocument(Map params) {
		if (params == null) {
			// fail fast, as the map is null
			throw new NullPointerException("parameter map is null.");
		}

		// determine input from parameters
		Object obj = params.get(INPUT);
		if (obj == null) {
			return null; // might be ok
		}
		
		// Only the first element of a list is used. An element that is not an X4Document fails
		// with ClassCastException.
		if (obj instanceof List) {
			List l = (List) obj;
			if (!l.isEmpty()) {
				return (X4Document) l.get(0);
			}
		} else if (obj instanceof X4Document) {
                    return (X4Document) obj;
                }
		// Reached for an empty list and for any value that is neither a List nor an X4Document.
		return null; // might be valid
	}

}
