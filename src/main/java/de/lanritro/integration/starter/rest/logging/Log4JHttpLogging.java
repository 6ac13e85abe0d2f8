/*
 * Turns each of the five HTTP request events into one text line of "[Title:value] " blocks and
 * writes it at info level to a logger reserved for that event. Each public callback creates a
 * fresh builder, fills it through private helpers that follow the info interfaces (request,
 * security, SOAP, routing, process, start and stop data), then logs the finished string. The
 * helpers only append, so the order of the calls fixes the order of the blocks in the line. The
 * instance holds no fields, and every formatter and builder is local to a single call.
 */
package de.lanritro.integration.starter.rest.logging;

import de.lanritro.Copyright;
import de.lanritro.integration.starter.rest.logging.http.IntegratedHttpLogging;
import de.lanritro.integration.starter.rest.logging.http.RequestFinishedInfo;
import de.lanritro.integration.starter.rest.logging.http.RequestInfo;
import de.lanritro.integration.starter.rest.logging.http.RequestProcessBasicInfo;
import de.lanritro.integration.starter.rest.logging.http.RequestProcessEndInfo;
import de.lanritro.integration.starter.rest.logging.http.RequestReceivedInfo;
import de.lanritro.integration.starter.rest.logging.http.RequestRoutingInfo;
import de.lanritro.integration.starter.rest.logging.http.RequestSecurityInfo;
import de.lanritro.integration.starter.rest.logging.http.RequestSoapInfo;
import de.lanritro.integration.starter.rest.logging.http.RequestStopInfo;
import de.lanritro.integration.starter.rest.logging.http.RequestUnsuccessfulInfo;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs using slf4j loggers.<br/>
 * <br/>
 * The logging mechanisms take place in five locations.
 * <ul>
 * <li>New request was received.</li>
 * <li>Request routing was unsuccessful, that is, no process will be started in reaction to the request.</li>
 * <li>Request was successfully routed. A process to respond to the request was selected and will be started.</li>
 * <li>Request process was successfully ended.</li>
 * <li>Request was finished.</li>
 * </ul>
 * Each entry is a sequence of <code>[Title:value] </code> blocks.
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class Log4JHttpLogging implements IntegratedHttpLogging {

	/**
	 * Millisecond-precision pattern for the readable half of date blocks; the raw epoch
	 * milliseconds are printed next to it.
	 */
	private static final String 			SDF_FORMAT 			= "yyyy-MM-dd HH:mm:ss.SSS";

	/**
	 * The five loggers have fixed names, one per callback, so the logging backend's configuration
	 * can enable, level or route each event separately.
	 */
	private static final Logger 		REQ_RECEIVED 		= LoggerFactory.getLogger("x4.log.http.received");
	private static final Logger 		REQ_UNSUCCESSFUL 	= LoggerFactory.getLogger("x4.log.http.routing.unsuccessful");
	private static final Logger 		REQ_SUCCESSFUL 		= LoggerFactory.getLogger("x4.log.http.routing.successful");
	private static final Logger 		REQ_PROCESS_END 	= LoggerFactory.getLogger("x4.log.http.processend");
	private static final Logger 		REQ_FINISHED   		= LoggerFactory.getLogger("x4.log.http.finished");

	@Override
	public void requestReceived(RequestReceivedInfo rrInfo) {
		// A builder per call means nothing is shared between concurrent requests.
		StringBuilder message = initStringBuilder();
		requestReceivedInfo(message, rrInfo);
		REQ_RECEIVED.info(message.toString());
	}

	@Override
	public void requestRoutingUnsuccessful(RequestUnsuccessfulInfo unsuccessfulInfo) {
		StringBuilder message = initStringBuilder();
		requestUnsuccessfulInfo(message, unsuccessfulInfo);
		REQ_UNSUCCESSFUL.info(message.toString());
	}

	@Override
	public void requestRoutedSuccessfully(RequestRoutingInfo routingInfo) {
		StringBuilder message = initStringBuilder();
		requestRoutedSuccessfullyInfo(message, routingInfo);
		REQ_SUCCESSFUL.info(message.toString());
	}

	@Override
	public void requestProcessEnded(RequestProcessEndInfo processEndInfo) {
		StringBuilder message = initStringBuilder();
		requestProcessEndedInfo(message, processEndInfo);
		REQ_PROCESS_END.info(message.toString());
	}

	@Override
	public void requestFinished(RequestFinishedInfo requestFinishedInfo) {
		StringBuilder message = initStringBuilder();
		requestFinishedInfo(message, requestFinishedInfo);
		REQ_FINISHED.info(message.toString());
	}

	private void requestProcessEndedInfo(StringBuilder message, RequestProcessEndInfo info) {
		requestInfo(message, info);
		requestProcessBasicInfo(message, info);
		// The return state comes last, after the request and process blocks.
		block(message, "ProcessReturnstate", info.getProcessReturnstate());
	}

	private void requestFinishedInfo(StringBuilder message, RequestFinishedInfo info) {
		requestInfo(message, info);
		requestStopInfo(message, info);
		// Stopped and Duration come before HttpStatus.
		block(message, "HttpStatus", info.getHttpStatus());
	}

	private void requestStopInfo(StringBuilder message, RequestStopInfo info) {
		// A new formatter per call, because SimpleDateFormat instances are not thread-safe and
		// must not be shared between threads.
		SimpleDateFormat sdf = new SimpleDateFormat(SDF_FORMAT);
		block(message, "Stopped", new Date(info.getStopTime()), sdf);
		// The duration is taken from the info object as given and is not recomputed from the start
		// and stop times here.
		block(message, "Duration", info.getDuration());
	}

	private StringBuilder initStringBuilder() {
		// The initial capacity of 512 chars is only a hint, and the builder grows if a line is
		// longer.
		return new StringBuilder(512);
	}

	private void requestReceivedInfo(StringBuilder message, RequestReceivedInfo rrInfo) {
		SimpleDateFormat sdf = new SimpleDateFormat(SDF_FORMAT);
		requestInfo(message, rrInfo);
		// The start time in epoch milliseconds is wrapped in a Date, so it prints as both the raw
		// number and the formatted text.
		block(message, "Started", new Date(rrInfo.getStartTime()), sdf);
	}

	
	/**
	 * Every entry begins with these three blocks, so lines for the same request can be matched by
	 * RequestId.
	 */
	private void requestInfo(StringBuilder message, RequestInfo info) {
		block(message, "RequestId", info.getRequestId());
		block(message, "RequestUri", info.getRequestUri());
		block(message, "RequestMethod", info.getRequestMethod());
	}

	private void requestUnsuccessfulInfo(StringBuilder message, RequestUnsuccessfulInfo reqUnsInfo) {
		requestInfo(message, reqUnsInfo);
		requestSecurityInfo(message, reqUnsInfo);
		requestSoapInfo(message, reqUnsInfo);
		// getCause() must not return null here, since toString() is called on it directly. An enum
		// value prints its constant name, e.g. "[FaultCause:BAD_REQUEST] ".
		block(message, "FaultCause", reqUnsInfo.getCause().toString());
	}

	private void requestSecurityInfo(StringBuilder message, RequestSecurityInfo info) {
		block(message, "Realm", info.getRealm());
		block(message, "RequestingUser", info.getRequestingUser());
		// Booleans print as "true" or "false".
		block(message, "GuestAllowed", info.isGuestAllowed());
		block(message, "ProceededAsGuest", info.proceededAsGuest());
	}	

	private void requestSoapInfo(StringBuilder message, RequestSoapInfo info) {
		block(message, "SoapVersion", info.getRequestedSoapVersion());
		block(message, "SoapOperation", info.getRequestedSoapOperation());
	}

	/**
	 * Block order for a routed request: request, security, SOAP, ServiceType, then Pid and
	 * ProcessUrl.
	 */
	private void requestRoutedSuccessfullyInfo(StringBuilder message, RequestRoutingInfo info) {
		requestInfo(message, info);
		requestSecurityInfo(message, info);
		requestSoapInfo(message, info);
		requestRoutingInfo(message, info);
		requestProcessBasicInfo(message, info);		
	}
	
	private void requestRoutingInfo(StringBuilder message, RequestRoutingInfo info) {
		block(message, "ServiceType", info.getServiceType());
	}

	private void requestProcessBasicInfo(StringBuilder message, RequestProcessBasicInfo info) {
		block(message, "Pid", info.getPid());
		block(message, "ProcessUrl", info.getProcessUrl());
	}

	/**
	 * A null value is appended as the text "null". Each block ends with "] ", so a finished line
	 * ends with a trailing space.
	 */
	private void block(StringBuilder sb, String titel, String value) {
		sb.append("[");
		sb.append(titel);
		sb.append(":");
		sb.append(value);
		sb.append("] ");
	}

	/**
	 * These overloads append long, int and boolean values directly, without boxing them or turning
	 * them into strings first.
	 */
	private void block(StringBuilder sb, String titel, long value) {
		sb.append("[");
		sb.append(titel);
		sb.append(":");
		sb.append(value);
		sb.append("] ");
	}

	private void block(StringBuilder sb, String titel, int value) {
		sb.append("[");
		sb.append(titel);
		sb.append(":");
		sb.append(value);
		sb.append("] ");
	}

	private void block(StringBuilder sb, String titel, boolean value) {
		sb.append("[");
		sb.append(titel);
		sb.append(":");
		sb.append(value);
		sb.append("] ");
	}

	/**
	 * For getTime() 1500 this appends "[Started:1500 # " followed by sdf.format(value) and "] ".
	 * The formatted part uses the formatter's default time zone.
	 */
	private void block(StringBuilder sb, String titel, Date value, SimpleDateFormat sdf) {
		sb.append("[");
		sb.append(titel);
		sb.append(":");
		sb.append(Long.toString(value.getTime()));
		sb.append(" # ");
		sb.append(sdf.format(value));
		sb.append("] ");
	}
}
