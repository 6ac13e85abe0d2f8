/*
 * Builds SAX, dom4j and StAX parsers under one shared set of entity limits. The resolver classes
 * are read from the configuration once, in the holder class Resolvers, whose fields the JVM
 * initializes on the first call that touches them; every later parser shares those two instances.
 * Each factory method then takes one of two paths: with an entity resolver, external entities go
 * through it; without one, closeExternalAccess switches the external entity and DTD features off
 * and installs a resolver that answers every entity with empty text. limitEntityExpansion applies
 * the same choice to a SAXReader made elsewhere.
 */
package de.lanritro.integration.util;

import de.lanritro.Copyright;
import de.lanritro.integration.util.config.X4ConfigFactory;

import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.transform.URIResolver;

import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Creates the XML parsers of the server. Every parser is namespace aware and runs with secure
 * processing, which limits entity expansion. External entities and DTDs are only loaded when an
 * entity resolver is configured (key x4.xml.entityResolverClass in X4config.xml), and then through
 * it. A URI resolver for stylesheets can be configured with x4.xml.uriResolverClass. Both classes
 * need a public no-argument constructor.
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class X4XMLReaderFactory {

	private static final Logger LOGGER = LoggerFactory.getLogger(X4XMLReaderFactory.class);

	static final String ENTITY_RESOLVER_KEY = "x4.xml.entityResolverClass";

	static final String URI_RESOLVER_KEY = "x4.xml.uriResolverClass";

	private static final String EXTERNAL_GENERAL_ENTITIES = "http://xml.org/sax/features/external-general-entities";

	private static final String EXTERNAL_PARAMETER_ENTITIES = "http://xml.org/sax/features/external-parameter-entities";

	private static final String LOAD_EXTERNAL_DTD = "http://apache.org/xml/features/nonvalidating/load-external-dtd";

	/**
	 * Without a configured resolver every external entity reads as empty. This also holds when a
	 * caller such as XOM switches the external entity features back on.
	 */
	private static final EntityResolver NO_EXTERNAL_ENTITIES = (publicId, systemId) -> new InputSource(new StringReader(""));

	/** The configured resolvers, read once on first use. */
	private static final class Resolvers {
		/**
		 * Class initialization runs create for both keys together, so the first use of either
		 * resolver loads both classes; create catches every Exception, so a failure leaves the
		 * field null for the life of the class instead of breaking later uses of Resolvers.
		 */
		static final EntityResolver ENTITY_RESOLVER = create(ENTITY_RESOLVER_KEY, EntityResolver.class);
		static final URIResolver URI_RESOLVER = create(URI_RESOLVER_KEY, URIResolver.class);

		/**
		 * Returns null for an absent or blank key, a class that cannot be located or is not a T,
		 * or any exception while reading the configuration or calling the constructor; an
		 * X4ConfigurationException from X4ConfigFactory.get, when X4config.xml cannot be read,
		 * also ends here as a logged null.
		 */
		private static <T> T create(String key, Class<T> type) {
			String className = null;
			try {
				className = X4ConfigFactory.get().getValue(key);
				if (StringUtils.isEmptyTrim(className)) {
					return null;
				}
				Class<? extends T> clazz = X4ConfigFactory.locateClass(className.trim(), type);
				if (clazz == null) {
					LOGGER.error("Cannot locate the " + key + " '" + className + "', none is used.");
					return null;
				}
				return clazz.getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				LOGGER.error("Cannot set up the " + key + " '" + className + "', none is used.", e);
				return null;
			}
		}
	}

	private X4XMLReaderFactory() {
	}

	/**
	 * A new namespace-aware SAX parser, with the configured entity resolver if there is one.
	 */
	public static XMLReader createXMLReader() throws SAXException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XMLReader reader;
		try {
			// Secure processing is set on the factory before newSAXParser so the created parser
			// carries it; a factory that does not know the feature throws
			// SAXNotRecognizedException, which reaches the caller as a SAXException.
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			reader = factory.newSAXParser().getXMLReader();
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
		// With a resolver the external entity features keep the parser defaults, so entities are
		// loaded through the resolver.
		if (hasEntityResolver()) {
			reader.setEntityResolver(Resolvers.ENTITY_RESOLVER);
		} else {
			closeExternalAccess(reader);
		}
		return reader;
	}

	/**
	 * A dom4j reader on top of {@link #createXMLReader()}.
	 */
	public static SAXReader createSAXReader() {
		try {
			SAXReader reader = new SAXReader(createXMLReader());
			// dom4j hands its own resolver to the parser when reading, so it is set here too
			reader.setEntityResolver(hasEntityResolver() ? Resolvers.ENTITY_RESOLVER : NO_EXTERNAL_ENTITIES);
			return reader;
		} catch (SAXException e) {
			throw new IllegalStateException("Cannot create an XML parser", e);
		}
	}

	/**
	 * A StAX factory that does not load external entities.
	 */
	public static XMLInputFactory createXMLInputFactory() {
		XMLInputFactory factory = XMLInputFactory.newFactory();
		// Only the external entity property is set; DTD support itself stays at the StAX default.
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		return factory;
	}

	/**
	 * Puts the given reader under the same limits as the parsers made here: secure processing and,
	 * without a configured entity resolver, no external entities or DTDs. Call it before reading.
	 */
	public static void limitEntityExpansion(SAXReader reader) throws SAXException {
		reader.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		if (hasEntityResolver()) {
			reader.setEntityResolver(Resolvers.ENTITY_RESOLVER);
		} else {
			// The resolver is set on the SAXReader as well, for the reason given in
			// createSAXReader.
			closeExternalAccess(reader.getXMLReader());
			reader.setEntityResolver(NO_EXTERNAL_ENTITIES);
		}
	}

	public static boolean hasEntityResolver() {
		return Resolvers.ENTITY_RESOLVER != null;
	}

	public static boolean hasURIResolver() {
		return Resolvers.URI_RESOLVER != null;
	}

	/**
	 * The configured URI resolver, or null.
	 */
	public static URIResolver getURIResolver() {
		return Resolvers.URI_RESOLVER;
	}

	/**
	 * The resolver is set first, so even when a feature below is rejected and the method throws,
	 * external entities already read as empty.
	 */
	private static void closeExternalAccess(XMLReader reader) throws SAXException {
		reader.setEntityResolver(NO_EXTERNAL_ENTITIES);
		reader.setFeature(EXTERNAL_GENERAL_ENTITIES, false);
		reader.setFeature(EXTERNAL_PARAMETER_ENTITIES, false);
		reader.setFeature(LOAD_EXTERNAL_DTD, false);
	}
}
