package de.lanritro.integration.starter.rest.logging.http;

import de.lanritro.Copyright;

/** Provides information about a request.<br/> 
 * <br/>
 * A new request was received.
 *
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public interface RequestReceivedInfo extends RequestInfo, RequestStartinfo {

}
