package de.lanritro.integration.starter.rest.logging.http;

import de.lanritro.Copyright;

/** Provides information about a request.<br/> 
 * <br/>
 * The request could not be routed to a process.
 * 
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public interface RequestUnsuccessfulInfo extends RequestInfo, RequestSecurityInfo, RequestSoapInfo {

	/** The cause for a failure on routing a request to a process. */
	public RequestFailureCause getCause();

}
