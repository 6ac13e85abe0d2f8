package de.lanritro.integration.starter.rest.logging.http;

import de.lanritro.Copyright;

/**
 * Declares the logging callbacks for the integrator's implementation of the HTTP logging
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public interface IntegratedHttpLogging {

	/** Called when a request was received. */
	public void requestReceived(RequestReceivedInfo rrInfo);

	/** Called when a request could not be routed to a process. */
	public void requestRoutingUnsuccessful(RequestUnsuccessfulInfo unsuccessfulInfo);

	/** Called when a request could be routed to a process. */
	public void requestRoutedSuccessfully(RequestRoutingInfo routingInfo);

	/** Called when the process to handle a request has finished. */
	public void requestProcessEnded(RequestProcessEndInfo processEndInfo);

	/** Called when the handling of a request is finished. */
	public void requestFinished(RequestFinishedInfo requestFinishedInfo);

}
