/*
 * Resolves XSLT include and import references to a SAX source. href is made absolute against base
 * when base holds non-blank text, the target URL is opened as a stream, and the stream is parsed
 * by a reader from X4XMLReaderFactory. I/O and SAX errors are rethrown as TransformerException.
 */
package de.lanritro.integration.adapter.map;

import de.lanritro.integration.util.StringUtils;
import de.lanritro.integration.util.X4XMLReaderFactory;

import java.io.IOException;
import java.net.URL;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ProtectedUriResolver implements URIResolver {

    @Override
    public Source resolve(String href, String base) throws TransformerException {
        try {
            final URL url;
            if (StringUtils.isEmptyTrim(base)) {
                url = new URL(href);
            } else {
                url = new URL(new URL(base), href);
            }
            final InputSource input = new InputSource(url.openStream());
            // The system id lets the parser resolve relative references inside the fetched
            // document against its own location.
            input.setSystemId(url.toExternalForm());
            return new SAXSource(X4XMLReaderFactory.createXMLReader(), input);
        } catch (IOException | SAXException e) {
            throw new TransformerException(e);
        }
    }

}
