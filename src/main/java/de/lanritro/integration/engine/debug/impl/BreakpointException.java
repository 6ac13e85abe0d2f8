/*
 * Unchecked exception that records the engine, the document and the action id where a breakpoint
 * was hit. Instances can be chained, each wrapping an earlier BreakpointException.
 */
package de.lanritro.integration.engine.debug.impl;

import de.lanritro.Copyright;
import de.lanritro.integration.engine.X4engine;
import de.lanritro.integration.util.x4documents.X4Document;

@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public class BreakpointException extends RuntimeException {
	private static final long serialVersionUID = 3784742896924839382L;
    
	public final X4Document document;
    public final X4engine engine;
    public final int actionId;

    public BreakpointException(X4engine engine, X4Document document, int actionId) {
		this(engine, document, actionId, null);
	}
    
	public BreakpointException(X4engine engine, X4Document document, int actionId, BreakpointException cause) {
		super(cause);
		this.document = document;
        this.engine = engine;
		this.actionId = actionId;
	}

    @Override
    public BreakpointException getCause() {
        // The cast holds because the only cause ever set through the constructors is a
        // BreakpointException or null. An unchained exception returns null.
        return (BreakpointException) super.getCause();
    }
}
