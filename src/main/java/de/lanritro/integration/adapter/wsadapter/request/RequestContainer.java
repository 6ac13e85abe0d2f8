/*
 * Collects requests and runs them in the order they were added. It writes one complete results
 * document to a ContentHandler, with one element per request, named by its ID, that holds that
 * request's serialized results.
 */
package de.lanritro.integration.adapter.wsadapter.request;

import de.lanritro.Copyright;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * RequestContainer.
 *
 *
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class RequestContainer {

	/**
	 * The default constructor.
	 *
	 */
	public RequestContainer() {
		// no-op
	}

	public void addRequest(Request req) {
		store.add(req);
	}

	public void execute(ContentHandler chandler) throws SAXException {
		chandler.startDocument();
		chandler.startElement("", "results", "results", new AttributesImpl());
		// Execute the query
		Iterator it = store.iterator();
		while (it.hasNext()) {
			Request req = (Request) it.next();
			String reqid = req.getId();
			chandler.startElement("", reqid, reqid, new AttributesImpl());
			try {
				Map map = req.execute();
				Iterator it2 = map.keySet().iterator();
				while (it2.hasNext()) {
					String key = (String) it2.next();
					ResultSerializator.serialize(map.get(key), key, chandler);
				}
				chandler.endElement("", reqid, reqid);
			} catch (Exception ex) {
				// The first failing request ends the loop, and later requests never run. Its
				// element, the results root and the document are then left unclosed.
				throw new SAXException(ex);
			}
		}
		chandler.endElement("", "results", "results");
		chandler.endDocument();
	}

	/**
	 * Vector keeps insertion order, which sets the order of execution and output.
	 */
	private final List store = new Vector();
}
