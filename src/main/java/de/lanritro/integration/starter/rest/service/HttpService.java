/*
 * Dispatches requests by HTTP method to Operation objects built from the configuration's Operation
 * child elements, each keyed by its name attribute. A method that has an operation is handled
 * entirely by that operation, including the operation's own access check. Any other method gets
 * the service-level access check and then a method check against the configured names.
 */
package de.lanritro.integration.starter.rest.service;

import de.lanritro.Copyright;
import de.lanritro.integration.starter.rest.AccessCheck;
import de.lanritro.integration.starter.rest.AccessDeniedException;
import de.lanritro.integration.starter.rest.MethodNotAllowedException;
import de.lanritro.integration.starter.rest.PathPart;
import de.lanritro.integration.starter.rest.Service;
import de.lanritro.integration.starter.rest.iomode.HttpIoModeFactory;
import de.lanritro.integration.starter.rest.logging.http.HttpLogInfo;
import de.lanritro.integration.util.EmptyArrays;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class HttpService extends Service {

	protected static final Logger LOGGER = LoggerFactory.getLogger(HttpService.class);
	public static final String TYPE_ID = "Http";

	private final AccessCheck serviceAccess;
	private final String[] supportedMethods;
	private final Map<String, Operation> operations = new HashMap<>();

	public HttpService(Element config, AccessCheck defaultAccess) {
		serviceAccess = new AccessCheck(config, defaultAccess);
		makeOperationsMap(config);
		// Taken after the map is filled, so it holds exactly the configured method names, in
		// HashMap order.
		supportedMethods = operations.keySet().toArray(EmptyArrays.STRING_ARRAY);
	}

	private void makeOperationsMap(Element config) {
		for (Element child : config.elements("Operation")) {
			String method = child.attributeValue("name");
			// The first Operation element for a name wins; later ones with the same name are
			// logged and skipped.
			if (operations.containsKey(method)) {
				LOGGER.warn("duplicate http method found in service: " + method + " duplicat will be ignored.");
				continue;
			}
			// serviceAccess is passed as the operation's default AccessCheck.
			Operation op = new Operation(child, serviceAccess, HttpIoModeFactory.INSTANCE);
			operations.put(method, op);
		}
	}

	@Override
	public void execute(HttpServletRequest request, HttpServletResponse response, List<PathPart> pathParts,
			HttpLogInfo info) throws AccessDeniedException, MethodNotAllowedException, IOException {
		Operation operation = operations.get(request.getMethod());
		if (operation == null) {
			// Access is checked before the method, so for a method without an operation the access
			// outcome is settled first.
			serviceAccess.checkAccess(request, response, info);
			checkHttpMethod(request, response, supportedMethods);
		} else {
			operation.executeHttpRequest(request, response, pathParts, info);
		}
	}

	@Override
	public String getHandleTypeId() {
		return TYPE_ID;
	}

	@Override
	protected void reportConfigurationInto(Element container) {
		// Only the operations are reported, each rendered by Operation.toXml under its method
		// name.
		for (Map.Entry<String, Operation> operation : operations.entrySet()) {
			Element ox = operation.getValue().toXml(operation.getKey());
			container.add(ox);
		}
	}

}
