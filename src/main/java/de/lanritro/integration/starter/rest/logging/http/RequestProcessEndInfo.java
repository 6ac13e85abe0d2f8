package de.lanritro.integration.starter.rest.logging.http;

import de.lanritro.Copyright;

/** Provides information about processes, which were triggered by http requests.<br/> 
 * <br/>
 * A process, which was executed in response to a http request, has finished executing.
 * 
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public interface RequestProcessEndInfo extends RequestProcessBasicInfo, RequestInfo {
	
	/** The return state of the finished process. */
	public int getProcessReturnstate();

}
