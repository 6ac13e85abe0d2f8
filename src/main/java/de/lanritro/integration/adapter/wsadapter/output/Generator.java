/*
 * Runs one request and writes its results as SAX events: an element named after the request ID
 * that holds one entry per result name, serialized by ResultSerializator.
 */
package de.lanritro.integration.adapter.wsadapter.output;

import de.lanritro.Copyright;
import de.lanritro.integration.adapter.wsadapter.request.Request;
import de.lanritro.integration.adapter.wsadapter.request.ResultSerializator;

import java.util.Iterator;
import java.util.Map;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Generator.
 *
 *
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class Generator {

	/**
	 * Creates a generator writing to the given ContentHandler.
	 *
	 */
	public Generator(ContentHandler ch) {
		if( ch == null) {
			throw new NullPointerException("Generator: ContentHandler is null.");
		}
		chandler = ch;
	}
	
	/** Generate output for a request.
	 * 
	 * @param req The request object.
	 */
	public void generate(Request req) throws SAXException {
		String reqid = req.getId();
        // The request ID is used directly as both the local and the qualified element name.
        chandler.startElement("",reqid,reqid,new AttributesImpl());
        /* Execute the query */
        try {
            Map map = req.execute();
            Iterator it2 = map.keySet().iterator();
            while(it2.hasNext()) {
                String key = (String) it2.next();
                ResultSerializator.serialize(map.get(key),key,chandler);
            }
            chandler.endElement("",reqid,reqid);
        } catch( Exception ex ) {
            // Any failure, including one during serialization, becomes a SAXException that carries
            // both message and cause; the element opened above is then left without its end tag.
            throw new SAXException(ex.getMessage(), ex);
        }		
	}
	
	/** The content handler */
	private final ContentHandler chandler;
}
