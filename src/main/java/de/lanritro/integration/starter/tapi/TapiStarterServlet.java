/*
 * Servlet entry point that loads the TAPI listener configuration at startup and starts listening.
 * init parses tapilistener.xml against its schema, turns the result into TapiConfig objects
 * through parseConfig, and hands the first one to TapiStarter. The starter is kept in a field
 * after startup.
 */
package de.lanritro.integration.starter.tapi;

import de.lanritro.integration.starter.StarterServlet;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;

import org.dom4j.Document;
import org.slf4j.LoggerFactory;

public class TapiStarterServlet extends StarterServlet<TapiConfig> {
	private static final long serialVersionUID = -6941053693844193055L;
	private static final String TAPILISTENER_XML = "tapilistener.xml";
	private static final String TAPILISTENER_XSD = "de/lanritro/integration/starter/tapi/tapilistener.xsd";
	private TapiConfig tapiConfig = null;
	private TapiStarter starter = null;
	
	public void init() throws ServletException {
		try {
			// The logger is assigned first because both catch blocks write to it.
			this.logger = LoggerFactory.getLogger(TapiStarterServlet.class);
			List<TapiConfig> confList = this.parseConfig(parseXml(TAPILISTENER_XML, TAPILISTENER_XSD));
			this.logger.debug("configuration parsed");
			// only the first TAPI configuration is used
			if (confList.size() > 0) {
				tapiConfig = confList.get(0);
				starter = new TapiStarter(tapiConfig);
			} else {
				this.logger.info("No Tapi listeners found.");
			}
		} catch (NoClassDefFoundError ncdfe) {
			this.logger.warn("Class definition missing for " + ncdfe.getMessage());
			this.logger.warn("Make sure the tapi jars are on the classpath");
		} catch (Exception e) {
			this.logger.error("Error initializing TAPI", e);
			// Any other failure, including a provider shutting down during startup, is wrapped so
			// that servlet initialisation fails.
			throw new ServletException(e);
		}
	}


	@Override
	protected List<TapiConfig> parseConfig(Document doc) {
		ArrayList<TapiConfig> list = new ArrayList<TapiConfig>();
		// A null document produces an empty list, which init reports as no TAPI listeners.
		if (doc != null) {
			TapiConfig config = new TapiConfig(doc.getRootElement());
			list.add(config);
		}
		return list;
	}
}
