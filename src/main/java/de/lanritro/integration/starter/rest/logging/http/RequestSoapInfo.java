package de.lanritro.integration.starter.rest.logging.http;

import de.lanritro.Copyright;

/** Provides SOAP related information about http requests. 
 * 
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public interface RequestSoapInfo {

	/** The requested SOAP version. */
	public String getRequestedSoapVersion();

	/** The requested SOAP operation. */
	public String getRequestedSoapOperation();

}
