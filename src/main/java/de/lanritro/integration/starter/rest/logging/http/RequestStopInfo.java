package de.lanritro.integration.starter.rest.logging.http;

import de.lanritro.Copyright;

/** Provides base information about an expired request.
 * 
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public interface RequestStopInfo {

	/** The time the end of the request was measured. */
	public long getStopTime();

	/** The duration of the request ({@link #getStopTime} - {@link RequestStartinfo#getStartTime()} ). */
	public long getDuration();
	
}
