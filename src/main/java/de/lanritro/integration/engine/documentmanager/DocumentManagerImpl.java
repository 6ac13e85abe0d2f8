/*
 * Looks up stored X4Document results by integer action id in a Hashtable.
 */
package de.lanritro.integration.engine.documentmanager;

import de.lanritro.integration.engine.context.api.EngineContext;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * Holds result documents by action id, one instance per engine context.
 */
@Deprecated
public class DocumentManagerImpl implements Serializable {

    private static final long serialVersionUID = 7121301132076827477L;

    /**
     * Built once when the class loads and shared by every instance.
     */
    private static final X4Document DUMMY_DOCUMENT = X4DocumentFactory
	    .createX4Document("<DummyDocument/>", "UTF-8", "text/xml");

    /**
     * Hashtable synchronizes each call and rejects null keys and values.
     */
    private final Hashtable<Integer, X4Document> resultHolder= new Hashtable<>();
    @SuppressWarnings("unused")
    private final EngineContext engineContext;

    public DocumentManagerImpl(EngineContext context) {
	engineContext = context;
    }

    /**
     * Returns null when no document is stored under that id; the int is boxed to an Integer key.
     */
    public X4Document getDocument(int aid) {
	return resultHolder.get(aid);
    }

}
