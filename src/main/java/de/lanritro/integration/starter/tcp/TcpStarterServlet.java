/*
 * Reads tcpstarter.xml from the server configuration repository when the container initialises
 * this servlet. Each child element of the root becomes a TcpConfig, and each config gets one
 * TcpStarter on its own named thread. Started starters are kept in starterList so that destroy can
 * call stopPort on each of them. An invalid entry is logged and skipped while the others still
 * start; only an unreadable or unparsable document makes init fail with a ServletException.
 */
package de.lanritro.integration.starter.tcp;

import de.lanritro.integration.server.iXserv;
import de.lanritro.integration.starter.tcp.TcpStarter.TcpConfig;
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

public class TcpStarterServlet extends HttpServlet {

	private static final long serialVersionUID = 8568424736537280526L;
	private final static Logger LOGGER = TcpStarter.LOGGER;
	private final iXserv x4 = iXserv.INSTANCE;
	
	private final List<TcpStarter> starterList = new ArrayList<>();

	@Override
	public void init() throws ServletException {

		// configuration
		List<TcpConfig> portconfigs = parseConfig();
		LOGGER.debug("configuration parsed");

	
		
		// normal processing...
		for (TcpConfig config : portconfigs) {
			try {
								
				// If the TcpStarter constructor throws IOException, the catch below logs it and
				// the starter is never started or listed; the loop goes on with the next config.
				TcpStarter starter = new TcpStarter(x4, config);
				
				// start the new thread
				Thread thread = new Thread(starter, "X4_TCP_Starter_" + config.port + " " + config.x4User + "/"
						+ config.x4Process);
				thread.start();
				
				// Only starters whose thread was started are listed, so destroy stops exactly
				// those.
				starterList.add(starter);

			} catch (IOException e) {
				LOGGER.warn(String.format("Problems during start of TCP Starter: %1$s#%2$d process %3$s/%4$s", 
						config.ip, config.port, config.x4User, config.x4Process), e);
			}
		}
	}


	/**
	 * Each entry is validated inside its own try, so an exception for one element drops only that
	 * element. Examples are a missing or non-numeric port, an unknown host or a failed
	 * availability check.
	 */
	private List<TcpConfig> parseConfig() throws ServletException {
		List<TcpConfig> portconfigs = new ArrayList<>();
		
		try (InputStream inputStream = ServerConfiguration.INSTANCE.read(
				new RepositoryRelativeFilePath("tcpstarter.xml"));) {

			Document doc = DOM4jUtils.readDocument(inputStream);
			Element root = doc.getRootElement();

			List<Element> elements = DOM4jUtils.elements(root);

			for (Element element : elements) {
				try {
					TcpConfig portconf = new TcpConfig();

					portconf.port = asInt(element, "port");

					// Accepts 0 to 65535 inclusive; a port of 70000 throws, and the entry is
					// skipped.
					if ((portconf.port > 65535) || (portconf.port < 0)) {
						throw new IllegalArgumentException("port is out of range [0-65535]");
					}

					portconf.x4User = element.attributeValue("x4User");
					if (portconf.x4User == null || portconf.x4User.length() == 0) {
						throw new IllegalArgumentException("x4User must be nonempty");
					}

					portconf.x4Process = element.attributeValue("x4Process");
					x4.checkAvailability(portconf.x4User, portconf.x4Process);

					String ipString = element.attributeValue("ip");
					if (ipString != null) {
						portconf.ip = InetAddress.getByName(ipString);
					}

					// Boolean.parseBoolean yields true only for "true" in any letter case, so
					// sendStatus="yes" gives false, as does a missing attribute.
					if (element.attribute("sendStatus") != null)
						portconf.sendStatus = Boolean.parseBoolean(element.attributeValue("sendStatus"));
					else
						portconf.sendStatus = false;

					portconfigs.add(portconf);

					LOGGER.info(String.format("Listener added: %1$s#%2$d process %3$s/%4$s",
							portconf.ip, portconf.port, portconf.x4User, portconf.x4Process));

				} catch (Exception e) {
					LOGGER.error("Incorrect configuration entry: " + element.asXML(), e);
				}
			}
		} catch (DocumentException | IOException e) {
			throw new ServletException("Problems while initializing TCP Starter.", e);
		}

		return portconfigs;
	}
	
	private int asInt(Element element, String name) {
		String portString = element.attributeValue(name);
		// A missing attribute gives null, and Integer.parseInt(null) throws NumberFormatException,
		// which parseConfig treats as a bad entry.
		return Integer.parseInt(portString);
	}
	
	@Override
	public void destroy() {
		// stop all starter threads
		for (TcpStarter starter : starterList) {
			starter.stopPort();
		}
	}
	
}
