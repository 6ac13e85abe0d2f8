package de.lanritro.integration.starter.rest.logging.http;

import de.lanritro.Copyright;

/**
 * Provides base information about http requests. 
 * 
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public interface RequestInfo {

	/** The used http method. */
	public String	getRequestMethod();

	/** The requested URI. */
	public String getRequestUri();
	
	/** A unique identifier for the request. */ 
	public String getRequestId();
}
