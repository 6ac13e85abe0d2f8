package de.lanritro.integration.starter.rest.logging.http;

import de.lanritro.Copyright;

/** Provides security related information about http requests.
 * 
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public interface RequestSecurityInfo {
	
	/** The name of the requesting user. */
	public String getRequestingUser();

	/** The realm for which authorization is requested. */
	public String getRealm();
	
	/** Whether a guest is allowed for this service/Web Service */
	public boolean isGuestAllowed();
	
	/** Whether a guest was implicitly used to authorize being allowed */
	public boolean proceededAsGuest();

}
