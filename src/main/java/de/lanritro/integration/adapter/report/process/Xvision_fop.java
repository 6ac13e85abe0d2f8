/*
 * Renders XSL-FO into the requested format with Apache FOP. process maps the type name to a FOP
 * output MIME type and feeds the source through a transformer into FOP's SAX handler. The bytes
 * collected in memory are wrapped as a document with that MIME type. The FopFactory comes from the
 * shared FOPUserConfiguration, and its image cache is cleared after each call, whether it
 * succeeded or failed.
 */
package de.lanritro.integration.adapter.report.process;

import de.lanritro.integration.adapter.map.X4TransformerFactory;
import de.lanritro.integration.adapter.report.util.FOPUserConfiguration;
import de.lanritro.integration.util.x4documents.MimeTypeUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXResult;

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Xvision_fop implements Xvision_process {

	private static Logger logger = LoggerFactory.getLogger(Xvision_fop.class);
	
	@Override
	@SuppressWarnings("rawtypes")
	public synchronized X4Document process(Source in, String type, Map params) throws Exception {
		
		FopFactory fopFactory = FOPUserConfiguration.INSTANCE.getOrCreateConfigurationFactory();

		try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			FOUserAgent foUserAgent = fopFactory.newFOUserAgent();

			String encoding = null;
			String mimetype = "";

			Fop fop =null;
			// Matching ignores case; null, "pdf" and any unrecognized type all produce PDF.
			if(type != null) {
				if (type.equalsIgnoreCase("ps")) {
					fop = fopFactory.newFop("application/postscript", foUserAgent, out);
					mimetype = "application/postscript";
				}
				else if (type.equalsIgnoreCase("txt")) {
					fop = fopFactory.newFop("text/plain", foUserAgent, out);
					// Only text output carries an encoding, taken from the platform file.encoding
					// and converted to its IANA name; every other format leaves encoding null.
					encoding = MimeTypeUtils.getIANAEncodingName(System.getProperty("file.encoding"));
					mimetype = "text/plain";
				}
				else if (type.equalsIgnoreCase("svg")) {
					fop = fopFactory.newFop("image/svg+xml", foUserAgent, out);
					mimetype = "image/svg+xml";
				}
				else if (type.equalsIgnoreCase("xml")) {
					// FOP is asked for "text/xsl" output, but the document is labelled "text/xml".
					fop = fopFactory.newFop("text/xsl", foUserAgent, out);
					mimetype = "text/xml";
				}
				else if (type.equalsIgnoreCase("pdf_a")) {
					// PDF/A-1b mode is set on the user agent before the Fop is created from it.
					foUserAgent.getRendererOptions().put("pdf-a-mode", "PDF/A-1b");
					fop = fopFactory.newFop("application/pdf", foUserAgent, out);
					mimetype = "application/pdf";
				} else {
					fop = fopFactory.newFop("application/pdf", foUserAgent, out);
					mimetype = "application/pdf";
				}
			}
			else {
				fop = fopFactory.newFop("application/pdf", foUserAgent, out);
				mimetype = "application/pdf";
			}
			// Create a JAXP transformer
			Transformer transformer = X4TransformerFactory.INSTANCE.createTransformer();
			// Make sure the XSL transformation's result is piped through to FOP
			Result res = new SAXResult(fop.getDefaultHandler());
			// Start XSLT transformation and FOP processing
			transformer.transform(in, res);
			// Result the data to a byte array
			return X4DocumentFactory.createX4Document(out.toByteArray(), encoding, mimetype);
		}
		catch (Exception e) {
			// Only the message is logged here; the exception is rethrown for Xvision to catch and
			// turn into status -1.
			logger.error(e.getMessage());
			throw e;
		}
		finally {
			fopFactory.getImageManager().getCache().clearCache();
		}
	}

}
