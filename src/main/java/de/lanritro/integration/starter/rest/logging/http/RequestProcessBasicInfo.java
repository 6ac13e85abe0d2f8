package de.lanritro.integration.starter.rest.logging.http;

import de.lanritro.Copyright;

/** Provides basic information about processes triggered by http requests. 
 * 
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public interface RequestProcessBasicInfo {
	
	/** Returns the process's pid. */
	public long 	getPid();
	
	/** Returns the process's url. */
	public String 	getProcessUrl();

}
