package de.lanritro.integration.starter.rest.logging.http;

import de.lanritro.Copyright;

/**
 * Provides reasons for failed requests.
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public enum RequestFailureCause {
	
	/** Returned, if the method's URI is not registered at this web service.*/
	SERVICE_UNBOUND,
	
	/** Returned, if the HTTP method is not considered by the service. */
	HTTP_METHOD_UNSUPPORTED,
	
	/** Returned if a SOAP service is requested with a SOAP operation which is not supported for this method. */
	OPERATION_UNSUPPORTED,
	
	/** Returned, if the designated process does not exist. */
	PROCESS_DOES_NOT_EXIST,
	
	/** Returned, if the user's credentials could not be authenticated. */
	AUTHENTICATION_FAILED,
	
	/** Returned, if the service was authenticated, but denies access. */
	ACCESS_FORBIDDEN,
	
	/** Returned if the server cannot handle the request because of an illegal/inconsistent structure of the request. */
	BAD_REQUEST
}
