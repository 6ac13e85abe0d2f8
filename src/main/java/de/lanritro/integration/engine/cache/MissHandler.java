/*
 * Loads an object on a cache miss: the key is read as a repository-relative file path, the XML is
 * parsed through a filter into a dom4j document, and that document's root element is returned.
 */
package de.lanritro.integration.engine.cache;

import de.lanritro.integration.cache.api.MissHandlerBase;
import de.lanritro.integration.util.X4XMLReaderFactory;
import de.lanritro.integration.util.sax.GraphicsElementFilter;
import de.lanritro.x4.server.project.repository.GlobalAccess;
import de.lanritro.x4.server.project.repository.internal.beans.X4dbRelativeFilePath;

import java.io.InputStream;

import org.dom4j.io.SAXContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class MissHandler extends MissHandlerBase {

	@Override
	public final Object loadObject(Object key) {
		try (InputStream inputStream = GlobalAccess.INSTANCE.read(new X4dbRelativeFilePath((String) key))){
			SAXContentHandler dom4jBuilder = new SAXContentHandler();
			XMLReader reader = X4XMLReaderFactory.createXMLReader();
			reader.setContentHandler(new GraphicsElementFilter(dom4jBuilder));
			reader.parse(new InputSource(inputStream));
			return dom4jBuilder.getDocument().getRootElement();
		} catch (Exception e) {
			// Any failure, including a key that is not a String, is rethrown unchecked with the
			// original exception as its cause.
			throw new RuntimeException(e.getMessage(), e);
		}
	}

}
