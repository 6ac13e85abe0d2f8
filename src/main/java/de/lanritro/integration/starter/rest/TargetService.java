/*
 * Pairs a Service with the list of path parts it should act on, so a resolved request runs with
 * one execute call. getServiceHandleTypeId reports the wrapped service's type id.
 */
package de.lanritro.integration.starter.rest;

import de.lanritro.Copyright;
import de.lanritro.integration.starter.rest.logging.http.HttpLogInfo;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class TargetService {

	/**
	 * The path is null here; the wrapped status service never reads it.
	 */
	public static final TargetService SERVICE_UNAVAILABLE = new TargetService(SimpleStatusResponseService.SERVICE_UNAVAILABLE, null);

	private final Service service;

	private final List<PathPart> path;

	public TargetService(Service service, List<PathPart> path) {
		this.service = service;
		this.path = path;
	}

	public void execute(HttpServletRequest request, HttpServletResponse response, HttpLogInfo info)
			throws AccessDeniedException, MethodNotAllowedException, IOException {

		service.execute(request, response, path, info);
	}

	/**
	 * Returns the handle type identifier of the target service.
	 */
	public String getServiceHandleTypeId() {
		return service.getHandleTypeId();
	}

}
