/*
 * Contract for writing a process Result into the servlet response; writing may fail with an
 * IOException.
 */
package de.lanritro.integration.starter.rest.service;

import de.lanritro.Copyright;
import de.lanritro.integration.server.api.Result;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public interface OutputHandler {

	void processResult(Result result, HttpServletResponse response) throws IOException;

}
