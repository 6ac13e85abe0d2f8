/*
 * Contract for turning an HTTP request and its routed path parts, together with the realm and the
 * caller's Subject, into the X4Document handed to a process as input.
 */
package de.lanritro.integration.starter.rest.service;

import de.lanritro.Copyright;
import de.lanritro.integration.starter.rest.PathPart;
import de.lanritro.integration.starter.rest.service.soap.SoapException;
import de.lanritro.integration.util.x4documents.X4Document;

import java.io.IOException;
import java.util.List;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public interface InputHandler {

	X4Document prepareInput(HttpServletRequest request, List<PathPart> pathParts, String realm, Subject subject) throws IOException, SoapException;

}
