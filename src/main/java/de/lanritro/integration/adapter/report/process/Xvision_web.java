/*
 * Converts XSL-FO to HTML by applying the fo2html.xsl stylesheet loaded from the classpath; the
 * type and params arguments are ignored. Output is buffered as characters, then encoded to UTF-8
 * bytes and labelled text/html.
 */
package de.lanritro.integration.adapter.report.process;

import de.lanritro.integration.adapter.map.X4TransformerFactory;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.CharArrayWriter;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class Xvision_web implements Xvision_process {
	
	@Override
	@SuppressWarnings({ "rawtypes", "deprecation" })
	public X4Document process(Source in, String type, Map params) throws Exception {
		CharArrayWriter out = new CharArrayWriter();
		Transformer transformer = X4TransformerFactory.INSTANCE.createTransformer(
				new StreamSource(this.getClass().getClassLoader().getResourceAsStream(
						"de/lanritro/integration/adapter/report/process/fo2html.xsl")));
		transformer.transform(in, new StreamResult(out));
		// The bytes are encoded as UTF-8 here, matching the encoding name stored with the
		// document.
		return X4DocumentFactory.createX4Document(out.toString().getBytes("UTF-8"), "UTF-8", "text/html");
	}

}
