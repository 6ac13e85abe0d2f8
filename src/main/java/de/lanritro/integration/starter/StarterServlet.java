package de.lanritro.integration.starter;

import de.lanritro.integration.repository.DocumentNotFoundException;
import de.lanritro.integration.util.xml.XMLUtils;
import de.lanritro.x4.server.project.repository.ServerConfiguration;
import de.lanritro.x4.server.project.repository.internal.beans.RepositoryRelativeFilePath;

import java.io.InputStream;
import java.util.List;

import javax.servlet.http.HttpServlet;

import org.dom4j.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * this class provides default methods for all starter webapps
 */
public abstract class StarterServlet<C> extends HttpServlet {
	private static final long serialVersionUID = -7142949858481684190L;

	/**
	 * This logger is shared by all subclasses. Each subclass sets it in its static initializer.
	 */
	protected static Logger logger = null;

	/**
	 * Status of a Servlet
	 */
	protected static enum Status {
		OK, CONFIG_MISSING
	};

	Status status = Status.OK;

	public String getStatus() {
		return status.name();
	}

	protected void setStatus(Status s) {
		status = s;
	}

	/**
	 * parse the config and return a list of startables
	 */
	protected abstract List<C> parseConfig(Document d);

	/**
	 * Parse the xmlName xml against the given xsdFullName Uses
	 * ServerConfiguration to gather data and create the proper input stream
	 *
	 * @param xmlName
	 *            name of the xml to look for
	 * @param xsdFullName
	 *            package path + name of the xsd to parse the xml against
	 * @return a Document if any was found, null otherwise
	 * @throws Exception
	 */
	protected Document parseXml(String xmlName, String xsdFullName) throws Exception {
		// The fallback keeps parseXml usable when a subclass never set the logger.
		if (logger == null) {
			// any subclass should set this
			// warn this
			logger = LoggerFactory.getLogger(StarterServlet.class);
			logger.warn("Internal misconfiguration detected. Contact Support.");
			// but still keep the servlet working -> do not throw
		}
		InputStream schemaStream = null;
		Exception t = null;
		// return null as an empty document generates an exception later on
		Document doc = null;
		try {
			// read schema
			schemaStream = StarterServlet.class.getClassLoader().getResourceAsStream(xsdFullName);

			try (InputStream configStream = ServerConfiguration.INSTANCE
					.read(new RepositoryRelativeFilePath(xmlName))) {
				// Status is reset before parsing, so a config that was missing and is now found
				// clears CONFIG_MISSING. A parse error leaves the status at OK.
				setStatus(Status.OK);
				doc = XMLUtils.parse(configStream, schemaStream);
			}

		} catch (DocumentNotFoundException dnfe) {
			// A missing config is not an error. The method returns null, and the caller treats
			// that as no entries.
			logger.info("No configuration found");
			setStatus(Status.CONFIG_MISSING);
		} catch (Exception e) {
			// but do not throw here
			t = e;
			logger.error("Error locating config data", e);
		} finally {
			// The schema stream is closed in every case, also on error and when the config is
			// missing.
			if (schemaStream != null)
				schemaStream.close();
		}
		// Other errors are rethrown only after the schema stream is closed.
		if (t != null)
			throw t;
		return doc;
	}
}
