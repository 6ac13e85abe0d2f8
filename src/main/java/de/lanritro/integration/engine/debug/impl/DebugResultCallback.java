/*
 * Single-method receiver for a result event whose documents are X4Document values.
 */
package de.lanritro.integration.engine.debug.impl;

import de.lanritro.integration.util.x4documents.X4Document;

@FunctionalInterface
public interface DebugResultCallback {
	
	void callback(DebugResultEvent<X4Document> resultInformation);

}
