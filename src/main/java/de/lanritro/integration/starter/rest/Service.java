/*
 * Base class for request handlers attached to REST nodes. Subclasses supply execute, a type
 * identifier and a description of their configuration. toXml combines the last two into a Service
 * element. Shared helpers check the HTTP method and write 404 and cache headers.
 */
package de.lanritro.integration.starter.rest;

import de.lanritro.Copyright;
import de.lanritro.integration.starter.rest.logging.http.HttpLogInfo;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public abstract class Service {

	/**
	 * Method names are compared exactly and case-sensitively; an empty allowedMethods list always
	 * throws.
	 */
	protected void checkHttpMethod(HttpServletRequest request, HttpServletResponse response, String... allowedMethods) throws MethodNotAllowedException {

		String method = request.getMethod();

		for (String current : allowedMethods) {
			if (method.equals(current)) {
				return;
			}
		}

		throw new MethodNotAllowedException(request, Arrays.asList(allowedMethods));
	}

	/**
	 * A 404 answer that must not be cached.
	 */
	protected void documentNotFound(HttpServletResponse response) {
		documentNotFound(response, 0);
	}

	protected void documentNotFound(HttpServletResponse response, long durationSeconds) {
		response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		addCacheHeaders(response, durationSeconds);		
	}

	/**
	 * Zero or negative durations send no-cache headers and an Expires header set to now. For 60,
	 * it sends "private, max-age=60" and Expires set to now plus 60000 ms.
	 */
	protected void addCacheHeaders(HttpServletResponse response, long durationSeconds) {
		if (durationSeconds <= 0) {
			response.addHeader("Pragma", "no-cache");
			response.addHeader("Cache-Control", "max-age=0, no-cache, no-store");
			response.addDateHeader("Expires", System.currentTimeMillis());
		} else {
			response.addHeader("Cache-Control", "private, max-age=" + durationSeconds);
			response.addDateHeader("Expires", System.currentTimeMillis() + durationSeconds * 1000);
		}
	}

	public abstract String getHandleTypeId();

	public abstract void execute(HttpServletRequest request, HttpServletResponse response, List<PathPart> path, HttpLogInfo info)
			throws AccessDeniedException, MethodNotAllowedException, IOException;

	/**
	 * The type attribute comes from getHandleTypeId, and subclasses add their own settings into
	 * the same element.
	 */
	public Element toXml() {
		Element self = DocumentHelper.createElement("Service");
		self.addAttribute("type", getHandleTypeId());
		reportConfigurationInto(self);
		return self;
	}

	protected abstract void reportConfigurationInto(Element container);
}
