/*
 * Holds every value gathered about one HTTP request in public mutable fields and implements all
 * five event info interfaces, so a single instance can be passed to each callback in turn. Each
 * getter returns its field as it is, except getDuration, which subtracts the start time from the
 * stop time. Fields a caller has not yet set keep their defaults.
 */
package de.lanritro.integration.starter.rest.logging.http;

import de.lanritro.Copyright;

import java.util.UUID;

/** Implementation of {@link RequestRoutingInfo}, {@link RequestProcessEndInfo}, {@link RequestUnsuccessfulInfo}, {@link RequestReceivedInfo}, {@link RequestFinishedInfo}.<br/>
 * <br/>
 * Gathers all information during runtime and provides it to the interested parties.
 * 
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class HttpLogInfo implements 	RequestRoutingInfo, 
										RequestProcessEndInfo, 
										RequestUnsuccessfulInfo, 
										RequestReceivedInfo, 
										RequestFinishedInfo {
	
	/**
	 * Callers write these fields directly, and the class does no synchronization.
	 */
	public String 							requestMethod;
	public String 							requestUri; 
	/**
	 * Assigned at construction, so each instance has its own random UUID string.
	 */
	public String 							requestId = UUID.randomUUID().toString();
	/**
	 * Long.MIN_VALUE marks a value not yet set, and loggers print it unchanged.
	 */
	public long 							pid = Long.MIN_VALUE;
	public String 							processUrl;
	public long 							startTime = Long.MIN_VALUE;
	public long 							stopTime = Long.MIN_VALUE;
	public int 								httpStatus;
	/**
	 * Stays -999 until a caller sets it.
	 */
	public int 								processReturnstate = -999;
	public RequestFailureCause 				cause;
	public String 							requestedSoapOperation;
	public String 							requestedSoapVersion;
	public String 							requestingUser;
	public String 							realm;
	public boolean 							guestAllowed = false;
	public boolean 							proceededAsGuest = false;
	public String 							serviceType;
		
	@Override
	public String getRequestMethod() {
		return requestMethod;
	}

	@Override
	public String getRequestUri() {
		return requestUri;
	}

	@Override
	public String getRequestId() {
		return requestId;
	}

	@Override
	public long getPid() {
		return pid;
	}

	@Override
	public String getProcessUrl() {
		return processUrl;
	}

	@Override
	public long getStartTime() {
		return startTime;
	}

	@Override
	public long getStopTime() {
		return stopTime;
	}

	@Override
	public long getDuration() {
		// These asserts run only when JVM assertions are enabled. With startTime 1000 and stopTime
		// 1250 the result is 250.
		assert 	startTime != Long.MIN_VALUE;
		assert 	stopTime != Long.MIN_VALUE;
		return 	stopTime - startTime;
	}

	@Override
	public int getHttpStatus() {
		return httpStatus;
	}

	@Override
	public int getProcessReturnstate() {
		return processReturnstate;
	}

	@Override
	public RequestFailureCause getCause() {
		// Returns null if the field was never set.
		return cause;
	}
	
	@Override
	public String getRequestedSoapOperation() {
		return requestedSoapOperation;
	}

	@Override
	public String getRequestingUser() {
		return requestingUser;
	}

	@Override
	public String getRealm() {
		return realm;
	}

	@Override
	public boolean isGuestAllowed() {
		return guestAllowed;
	}

	@Override
	public boolean proceededAsGuest() {
		return proceededAsGuest;
	}

	@Override
	public String getServiceType() {
		return serviceType;
	}

	@Override
	public String getRequestedSoapVersion() {
		return requestedSoapVersion;
	}
}
