package de.lanritro.integration.starter.rest.logging.http;

import de.lanritro.Copyright;

/** Provides a base interface for measuring the duration of request related activities.
 * 
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public interface RequestStartinfo {
	
	/** The time the start of the request was measured. */
	public long getStartTime();

}
