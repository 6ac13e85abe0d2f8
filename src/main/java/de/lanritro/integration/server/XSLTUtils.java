/*
 * Applies the XSL stylesheet read from one stream to the XML read from another and returns the
 * whole result as a string. The transformer comes from the shared X4 transformer factory, and
 * neither stream is closed here.
 */
package de.lanritro.integration.server;

import de.lanritro.integration.adapter.map.X4TransformerFactory;

import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class XSLTUtils {

	public static String transform(InputStream in, InputStream XSL) throws Exception {

		StringWriter out = new StringWriter();
		Transformer transformer = X4TransformerFactory.INSTANCE.createTransformer(new StreamSource(XSL));
		transformer.transform(new StreamSource(in), new StreamResult(out));
		return out.toString();
	}

}
