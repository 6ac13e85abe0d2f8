package de.lanritro.integration.starter.rest.logging.http;

import de.lanritro.Copyright;

/** Provides information about a request.<br/> 
 * <br/>
 * A request was routed to a process.
 * 
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public interface RequestRoutingInfo extends RequestInfo, RequestSecurityInfo, RequestProcessBasicInfo, RequestSoapInfo {
	
	/** The type of service, which will be handling the request. */
	public String getServiceType();
}
