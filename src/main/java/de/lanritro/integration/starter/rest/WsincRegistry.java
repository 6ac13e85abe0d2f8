/*
 * Collects REST node trees parsed from wsinc repository files and merges them into a base
 * RestConfig. updateWsinc parses a file and stores its tree per path, and removeWsinc drops it.
 * merge builds a copy whose root children start as the base's and then gain each stored tree under
 * its identifier; clashes are skipped with a warning.
 */
package de.lanritro.integration.starter.rest;

import de.lanritro.integration.starter.rest.RestConfig.RestNode;
import de.lanritro.x4.server.shared.project.beans.FileType;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.DocumentException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WsincRegistry {

	public static final WsincRegistry INSTANCE = new WsincRegistry();

	private static final Logger LOGGER = LoggerFactory.getLogger(WsincRegistry.class);

	/**
	 * A ConcurrentHashMap, so merge's forEach does not fail when files are updated or removed
	 * during the iteration.
	 */
	private final Map<RepositoryPath, RestNode> projectServices = new ConcurrentHashMap<>();

	private WsincRegistry() {
	}

	/**
	 * Returns a merged configuration that provides the operations of the given
	 * base configuration and the operations registered in the wsinc files.
	 */
	public RestConfig merge(RestConfig baseConfiguration) {
		// Works on a copy, so the base configuration's root child map is not changed.
		RestConfigCopy copy = new RestConfigCopy(baseConfiguration);

		projectServices.forEach(copy::addConfiguration);

		return copy;
	}

	public void updateWsinc(RepositoryPath path) {
		if (path.getFileType() == FileType.wsinc) {
			try {
				// Each file starts from a fresh root access check and an empty visited set. On a
				// parse error, the earlier tree for this path, if any, stays registered.
				RestNode config = RestConfigParser.parse(path.toX4dbUrl(), AccessCheck.createInititalRoot(), new HashSet<>());
				projectServices.put(path, config);
			} catch (IOException | DocumentException e) {
				LOGGER.error("Could not parse rest configuration for \"" + path.toX4dbUrl().toString() + "\".", e);
			}
		}
	}

	public void removeWsinc(RepositoryPath path) {
		projectServices.remove(path);
	}

	private class RestConfigCopy extends RestConfig {
		public RestConfigCopy(RestConfig base) {
			// A new root node that shares the base's service and child nodes; only the top-level
			// child map is new.
			super(new RestNode(base.rootNode.nodeType, base.rootNode.identifier, base.rootNode.service));
			rootNode.children.putAll(base.rootNode.children);
		}

		public void addConfiguration(RepositoryPath path, RestNode configuration) {
			// The first entry wins, so base endpoints beat wsinc ones, and among wsinc files the
			// map's iteration order decides.
			RestNode existingNode = rootNode.children.putIfAbsent(configuration.identifier, configuration);

			if (existingNode != null) {
				String x4dbUrl = path.toX4dbUrl().toString();
				WsincRegistry.LOGGER.warn("""


###########################################################
###########################################################
##  #     #    #    ######  #     # ### #     #  #####   ##
##  #  #  #   # #   #     # ##    #  #  ##    # #     #  ##
##  #  #  #  #   #  #     # # #   #  #  # #   # #        ##
##  #  #  # #     # ######  #  #  #  #  #  #  # #  ####  ##
##  #  #  # ####### #   #   #   # #  #  #   # # #     #  ##
##  #  #  # #     # #    #  #    ##  #  #    ## #     #  ##
##   ## ##  #     # #     # #     # ### #     #  #####   ##
###########################################################
###########################################################

Multiple service endpoint definitions: Service endpoint "{}" is already present. Web service configuration "{}" will be ignored.

###########################################################
###########################################################
""", 
		configuration.identifier, x4dbUrl);
		    }
		}
	}
}
