/*
 * A Service that only sets a fixed HTTP status. Its one instance, SERVICE_UNAVAILABLE, answers 503
 * and reports "Service Unavailable" as its type id, with no configuration to add.
 */
package de.lanritro.integration.starter.rest;

import de.lanritro.Copyright;
import de.lanritro.integration.starter.rest.logging.http.HttpLogInfo;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Element;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class SimpleStatusResponseService extends Service {

	public static final SimpleStatusResponseService SERVICE_UNAVAILABLE = new SimpleStatusResponseService(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Service Unavailable");

	private final int status;

	private final String type;

	/**
	 * Private, so the public constant is the only instance.
	 */
	private SimpleStatusResponseService(int status, String type) {
		this.status = status;
		this.type = type;
	}

	@Override
	public void execute(HttpServletRequest request, HttpServletResponse response, List<PathPart> path, HttpLogInfo info) throws AccessDeniedException, MethodNotAllowedException, IOException {
		// Writes no body or headers and ignores path and info.
		response.setStatus(status);
	}

	@Override
	public String getHandleTypeId() {
		return type;
	}

	@Override
	protected void reportConfigurationInto(Element container) {
		// nothing to add
	}
}
