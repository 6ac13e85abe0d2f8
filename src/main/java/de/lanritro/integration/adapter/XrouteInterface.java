/*
 * Declares a component that builds an X4Document from a map of named parameters, reports an
 * integer status, and can be initialised, activated and passivated.
 */
package de.lanritro.integration.adapter;

import de.lanritro.Copyright;
import de.lanritro.integration.util.x4documents.X4Document;

import java.util.Map;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public interface XrouteInterface {

	public X4Document execute(Map<String, Object> params);

	public int getStatus();
	
	
	//return-Values für Rückgabe an Server
	public boolean Activate();
	
	public boolean Passivate();
	
    public void init();
	
}
