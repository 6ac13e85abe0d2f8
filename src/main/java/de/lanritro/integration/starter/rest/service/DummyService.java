/*
 * Diagnostic endpoint that answers any HTTP method, once the configured access check has passed,
 * with a plain-text echo of the request method, the URI and each routed path part on its own line.
 * Its only state is the AccessCheck built from its configuration element, and that AccessCheck is
 * also the only configuration it reports.
 */
package de.lanritro.integration.starter.rest.service;

import de.lanritro.Copyright;
import de.lanritro.integration.starter.rest.AccessCheck;
import de.lanritro.integration.starter.rest.AccessDeniedException;
import de.lanritro.integration.starter.rest.MethodNotAllowedException;
import de.lanritro.integration.starter.rest.PathPart;
import de.lanritro.integration.starter.rest.Service;
import de.lanritro.integration.starter.rest.logging.HttpLog;
import de.lanritro.integration.starter.rest.logging.http.HttpLogInfo;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Element;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class DummyService extends Service {

	private final AccessCheck accessCheck;

	public DummyService(Element config, AccessCheck defaultAccess) {
		accessCheck = new AccessCheck(config, defaultAccess);
	}

	@Override
	public void execute(HttpServletRequest request, HttpServletResponse response, List<PathPart> pathParts,
			HttpLogInfo info) throws AccessDeniedException, MethodNotAllowedException, IOException {
		accessCheck.checkAccess(request, response, info);

		// The content type is set before getWriter is called, because the servlet writer fixes its
		// character encoding at that moment.
		response.setContentType("text/plain");
		try (PrintWriter printer = response.getWriter()) {
			HttpLog.requestRoutedSuccessfully(info);
			printer.println("Dummy Service");
			printer.println("=============");
			printer.println();
			printer.print(request.getMethod());
			printer.print(" ");
			printer.println(request.getRequestURI());
			printer.println();
			// If one part fails to append, its line break is skipped too, but the parts after it
			// are still written.
			pathParts.forEach(part -> {
				try {
					part.appendTo(printer);
					printer.println();
				} catch (IOException ignore) {
					// ignored because we can't handle IO exceptions here
				}
			});
		}
	}

	@Override
	public String getHandleTypeId() {
		return "Dummy";
	}

	@Override
	protected void reportConfigurationInto(Element container) {
		accessCheck.addAttributesTo(container);
	}

}
