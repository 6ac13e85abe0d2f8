/*
 * One configured HTTP operation, owning an access check and a ProcessViaHttpExecutor that runs the
 * referenced process through the configured input and output handlers. executeHttpRequest checks
 * access and hands the result to the executor, and toXml writes the configuration back out.
 */
package de.lanritro.integration.starter.rest.service;

import de.lanritro.Copyright;
import de.lanritro.integration.starter.rest.AccessCheck;
import de.lanritro.integration.starter.rest.AccessDeniedException;
import de.lanritro.integration.starter.rest.PathPart;
import de.lanritro.integration.starter.rest.iomode.IoModeBaseFactory;
import de.lanritro.integration.starter.rest.logging.http.HttpLogInfo;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class Operation {
	private final AccessCheck accessCheck;
	private final List<Element> metaData = new LinkedList<>();
	private final ProcessViaHttpExecutor executor;
	private final ProcessReference process;

	public Operation(Element config, AccessCheck defaultConfig, IoModeBaseFactory ioModes) {
		accessCheck = new AccessCheck(config, defaultConfig);
		// A missing attribute reads as "false", so placeholders stay off unless they are set.
		boolean placeholdersEnabled = Boolean.parseBoolean(config.attributeValue("placeholdersEnabled", "false"));
		String processAttrib = config.attributeValue("process");
		process = new ProcessReference(processAttrib);
		InputHandler inputProcessor = ioModes.getInputHandler(config.element("InputHandler"));
		OutputHandler outputProcessor = ioModes.getOutputHandler(config.element("OutputHandler"));
		// Every child except the handler elements, compared case-insensitively, is kept as a
		// detached copy, so later changes to the configuration document do not reach it.
		config.elements().stream().filter(e -> !e.getName().equalsIgnoreCase("inputhandler") && !e.getName().equalsIgnoreCase("outputhandler")).forEach(e -> metaData.add(e.createCopy()));
		executor = new ProcessViaHttpExecutor(inputProcessor, outputProcessor, process, accessCheck.getRealm(),
				placeholdersEnabled);
	}

	public void executeHttpRequest(HttpServletRequest request, HttpServletResponse response, List<PathPart> pathParts,
			HttpLogInfo info) throws AccessDeniedException, IOException {
		// checkAccess runs as an argument, so access is checked before the process starts, and its
		// result is passed to the executor.
		executor.executeProcess(request, response, pathParts, info, accessCheck.checkAccess(request, response, info));
	}

	public Element toXml(String name) {
		Element self = DocumentHelper.createElement("Operation");
		if (name != null) {
			self.addAttribute("name", name);
		}
		accessCheck.addAttributesTo(self);
		self.addAttribute("process", process.getProcessUrl());
		// Copied again because a dom4j node can belong to only one parent, and toXml may be called
		// more than once.
		metaData.stream().forEach(e -> self.add(e.createCopy()));
		return self;
	}

}
