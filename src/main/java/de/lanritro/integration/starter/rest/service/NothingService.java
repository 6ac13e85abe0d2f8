/*
 * Endpoint that, once the access check returns, sets a 404 Not Found status and writes no body.
 * The only configuration it reports is its access attributes.
 */
package de.lanritro.integration.starter.rest.service;

import de.lanritro.Copyright;
import de.lanritro.integration.starter.rest.AccessCheck;
import de.lanritro.integration.starter.rest.AccessDeniedException;
import de.lanritro.integration.starter.rest.PathPart;
import de.lanritro.integration.starter.rest.Service;
import de.lanritro.integration.starter.rest.logging.http.HttpLogInfo;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Element;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class NothingService extends Service {

	public static final String TYPE_ID = "Nothing";

	private final AccessCheck accessCheck;

	/**
	 * Builds its own AccessCheck from the configuration element and defaultAccess.
	 */
	public NothingService(Element config, AccessCheck defaultAccess) {
		accessCheck = new AccessCheck(config, defaultAccess);
	}

	/**
	 * Uses the given AccessCheck as it is, with no configuration element, for callers that already
	 * hold one.
	 */
	public NothingService(AccessCheck accessCheck) {
		this.accessCheck = accessCheck;
	}

	@Override
	public void execute(HttpServletRequest request, HttpServletResponse response, List<PathPart> pathParts,
			HttpLogInfo info) throws AccessDeniedException, IOException {
		accessCheck.checkAccess(request, response, info);
		response.setStatus(HttpServletResponse.SC_NOT_FOUND);
	}

	@Override
	public String getHandleTypeId() {
		return TYPE_ID;
	}

	@Override
	protected void reportConfigurationInto(Element container) {
		accessCheck.addAttributesTo(container);
	}

}
