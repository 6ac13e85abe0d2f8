/*
 * Reads udpstarter.xml from the server configuration repository at servlet initialisation and
 * starts one UdpStarter thread per config, keeping the started ones in starterList for destroy to
 * stop. parseConfig reports through its return value whether any entry or the document itself
 * failed. On any such failure init starts no starter at all. init never throws: a missing or
 * unparsable document is only logged.
 */
package de.lanritro.integration.starter.udp;

import de.lanritro.integration.repository.DocumentNotFoundException;
import de.lanritro.integration.server.iXserv;
import de.lanritro.integration.starter.udp.UdpStarter.UdpConfig;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.x4.server.project.repository.ServerConfiguration;
import de.lanritro.x4.server.project.repository.internal.beans.RepositoryRelativeFilePath;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.slf4j.Logger;

public class UdpStarterServlet extends HttpServlet {

	private static final long serialVersionUID = 8568424736537280526L;
	private final static Logger LOGGER = UdpStarter.LOGGER;
	private static final iXserv x4 = iXserv.INSTANCE;
	
	private final List<UdpStarter> starterList = new ArrayList<>();

	@Override
	public void init() throws ServletException {

		// configuration
		List<UdpConfig> portconfigs = new ArrayList<>();
		// parseConfig fills portconfigs with the valid entries and returns true if anything
		// failed.
		boolean error = parseConfig(portconfigs);
		LOGGER.debug("configuration parsed");

		// normal processing until error is found
		if (error == false) {
			// start the new threads
			for (UdpConfig config : portconfigs) {
				try {
					
					// The constructor binds the socket; an IOException here skips only this config
					// and leaves the others running.
					UdpStarter starter = new UdpStarter(x4, config);

					Thread thread = new Thread( starter,
								"X4_UDP_Starter_" + config.port + " " + config.x4User + "/"
										+ config.x4Process);
					thread.start();
					
					starterList.add(starter);

				} catch (IOException e) {
					LOGGER.warn(String.format("Problems during start of UDP Starter: %1$s#%2$d process %3$s/%4$s", config.ip, config.port,
							config.x4User, config.x4Process), e);
				}
			}
		}
	}


	/**
	 * portconfigs is an output parameter; the boolean result is an error flag, not a success flag.
	 */
	private boolean parseConfig(List<UdpConfig> portconfigs) {
		boolean error = false;
		
		try (InputStream inputStream = ServerConfiguration.INSTANCE.read(
				new RepositoryRelativeFilePath("udpstarter.xml"));) {
			Document doc = DOM4jUtils.readDocument(inputStream);
			Element root = doc.getRootElement();

			List<Element> elements = DOM4jUtils.elements(root);

			for (Element element : elements) {
				try {
					UdpConfig portconf = new UdpConfig();

					portconf.port = asInt(element, "port");
					
					if ((portconf.port > 65535) || (portconf.port < 0)) {
						throw new IllegalArgumentException("port is out of range [0-65535]");
					}

					portconf.x4User = element.attributeValue("x4User");
					if (portconf.x4User == null || portconf.x4User.length() == 0) {
						throw new IllegalArgumentException("x4user must be nonempty");
					}

					portconf.x4Process = element.attributeValue("x4Process");
					// Any exception from this check drops the entry and sets the error flag
					// through the catch below.
					x4.checkAvailability(portconf.x4User, portconf.x4Process);
					
					String ipString = element.attributeValue("ip");
					if(ipString != null) {
						// getByName may resolve a host name via DNS; an UnknownHostException is
						// caught below as a bad entry.
						portconf.ip = InetAddress.getByName(ipString);
					}

					
					portconfigs.add(portconf);

					LOGGER.info(String.format("Listener added: %1$s#%2$d process %3$s/%4$s",
							portconf.ip, portconf.port, portconf.x4User, portconf.x4Process));

				} catch (Exception e) {
					LOGGER.error("Incorrect configuration entry: " + element.asXML(), e);
					error = true;
				}
			}
		} catch (DocumentNotFoundException e) {
			LOGGER.warn("No configuration for UDP starter found (X4DB:0/udpstarter.xml).");
			error = true;
		} catch (DocumentException | IOException e) {
			LOGGER.warn("Unable to parse configuration for UDP starter (X4DB:0/udpstarter.xml).", e);
			error = true;
		}
		return error;
	}
	
	private int asInt(Element element, String name) {
		String portString = element.attributeValue(name);
		// A missing attribute yields null, which makes parseInt throw NumberFormatException and
		// marks the entry bad.
		return Integer.parseInt(portString);
	}
	
	@Override
	public void destroy() {
		// stop all starter threads
		for (UdpStarter starter : starterList) {
			starter.stopPort();
		}
	}
	
}
