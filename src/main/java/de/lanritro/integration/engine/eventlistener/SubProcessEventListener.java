/*
 * Receives a start and an end notification for a subprocess; each gets the engine instance, and
 * implementations must be serializable.
 */
package de.lanritro.integration.engine.eventlistener;

import de.lanritro.integration.engine.X4engine;

import java.io.Serializable;

public interface SubProcessEventListener extends Serializable {

	public void subProcessStartEvent(X4engine engineInstance);

	public void subProcessEndEvent(X4engine engineInstance);

}
