/*
 * Runs a mapping stylesheet over a source document and wraps the output bytes in an X4Document
 * tagged with the stylesheet's declared output encoding and media type.
 */
package de.lanritro.integration.server.commands.xsl;

import de.lanritro.integration.adapter.map.X4TransformerFactory;
import de.lanritro.integration.adapter.map.XmapErrorListener;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.ByteArrayOutputStream;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;

public class TransformationHelper {

    public static X4Document transform(Source inputDoc,
                                              Source mapping)
            throws TransformerException {

        Transformer transformer = X4TransformerFactory.INSTANCE.createTransformer(mapping);
        // When the factory yields no transformer, nothing is transformed and null is returned.
        if (transformer != null) {
            transformer.setErrorListener(new XmapErrorListener());
            String encoding = transformer.getOutputProperty("encoding");
            String type = transformer.getOutputProperty("media-type");
            // A stylesheet without an encoding output property is taken as UTF-8. The media type
            // is passed on as it is and may be null.
            if (encoding == null) {
                encoding = "UTF-8";
            }
            // The whole result is buffered in memory before the document is created.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            transformer.transform(inputDoc, new StreamResult(out));

            return X4DocumentFactory.createX4Document(
                    out.toByteArray(),
                    encoding,
                    type
            );

        }
        return null;
    }
}
