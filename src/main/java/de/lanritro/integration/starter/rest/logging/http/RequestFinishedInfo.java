package de.lanritro.integration.starter.rest.logging.http;

import de.lanritro.Copyright;

/** Provides final information about a finished request.
 *
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public interface RequestFinishedInfo extends RequestInfo, RequestStopInfo {
	
	/** The http status code of the response. */
	public int getHttpStatus();

}
