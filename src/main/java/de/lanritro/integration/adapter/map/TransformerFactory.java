package de.lanritro.integration.adapter.map;

import de.lanritro.Copyright;
import de.lanritro.integration.cache.api.Cache;
import de.lanritro.integration.cache.api.CacheRepository;
import de.lanritro.integration.util.XstoreURLHelper;
import de.lanritro.integration.util.config.X4ConfigFactory;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Erzeugt Transformers für XSL-T Stylesheets.
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class TransformerFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(TransformerFactory.class);

    /**
     * Each thread lazily gets its own factory with an XmapErrorListener, because JAXP factories
     * are not guaranteed to be thread-safe.
     */
    private static ThreadLocal<javax.xml.transform.TransformerFactory> transformerFactory = 
    		new ThreadLocal<javax.xml.transform.TransformerFactory>() {
        @Override
        protected javax.xml.transform.TransformerFactory initialValue() {
        	javax.xml.transform.TransformerFactory factory = createFactory();
            factory.setErrorListener(new XmapErrorListener());
			return factory;
        }
    };
    
	private static Cache templatesCache = null;
	private static String cacheName = "xslt";
	
	static {
		// The "xslt" template cache is looked up once, when the class loads.
		templatesCache = CacheRepository.getCache(cacheName);
	}

	/**
	 * Erzeugt einen neuen {@link javax.xml.transform.TransformerFactory}. Es wird
	 * kein {@link javax.xml.transform.ErrorListener} oder {@link javax.xml.transform.URIResolver} gesetzt.
	 * Je nach Konfiguration wird anstelle des JVM Defaults der XSL-T Prozessor Xalan oder Saxon eingesetzt.
	 * Konfigurationsschlüssel ist <code>x4.xslt.transformer</code> und muss einen FQCN einer Klasse, die {@link javax.xml.transform.TransformerFactory}
	 * implementiert enthalten oder '#XALAN' oder '#SAXON'. Wenn als Konfiguration '#JVM', ein leerer Wert oder nicht vorhanden verwendet wird der JVM Default.<br>
	 * Wenn '#XALAN' eingestellt ist wird versucht aus dem Classloader von {@link TransformerFactory}
	 * eine Instanz von {@link org.apache.xalan.processor.TransformerFactoryImpl} zu erzeugen.
	 * Wenn ein Fehler beim Erzeugen der Factory entsteht wird auf den JVM Default zurückgefallen. 
	 *
	 * @return Eine Factory
	 * @category Factory
	 * @category Transformer
	 * @see javax.xml.transform.TransformerFactory
	 * @see org.apache.xalan.processor.TransformerFactoryImpl
	 */
	public static javax.xml.transform.TransformerFactory createFactory() {
		String conf = X4ConfigFactory.get().getValue("x4.xslt.transformer");
		String fqcn = conf;
		// A null value leads to the JVM default. "#JVM" or a blank value also do. The two markers
		// map to fixed class names, and any other value is used as a class name. A value of " #JVM
		// " is not blank and matches no marker, so it is loaded as a class name, fails and falls
		// back.
		if (conf != null) {
			if ("#JVM".equals(conf)) {
				fqcn = null;
			} else if ("#XALAN".equals(conf)) {
				fqcn = "org.apache.xalan.processor.TransformerFactoryImpl";
			} else if ("#SAXON".equals(conf)) {
				fqcn = "net.sf.saxon.TransformerFactoryImpl";
			} else if (conf.trim().length() == 0) {
				fqcn = null;
			}
		}

		if (fqcn != null) { 
			try {
				ClassLoader cl = TransformerFactory.class.getClassLoader();
				// The class is loaded through this class's own loader. asSubclass throws if the
				// class does not extend TransformerFactory.
				Class<?> c = Class.forName(fqcn, true, cl);
				Class<? extends javax.xml.transform.TransformerFactory> ctf = c.asSubclass(javax.xml.transform.TransformerFactory.class);
				return ctf.newInstance();
			} catch (Exception e) {
				// Missing class, wrong type or failed instantiation all end up at the JVM default
				// below.
				LOGGER.error("unable to create XSL-T TransformerFactory: " + fqcn + " falling back to JVM default.", e);
			}
		}
		return javax.xml.transform.TransformerFactory.newInstance();
	}

	/**
	 * Legt anhand des stylesheets einen Transformer an.
	 * 
	 * @param stylesheet
	 *            Quelle, die das Stylesheet enthält
	 * @return Konfigurierter Transformer
	 * @throws TransformerConfigurationException
	 * @category Factory
	 * @category Transformer
	 * @see javax.xml.transform.Transformer
	 */
	public static Transformer createTransformer(Source stylesheet) throws TransformerConfigurationException {
		// The stylesheet is compiled on every call and never goes through the template cache.
		return transformerFactory.get().newTransformer(stylesheet);
	}

	/**
	 * Generiert einen leeren Transformer.
	 * 
	 * @return der {@link Transformer}
	 * @throws TransformerConfigurationException bei Konfigurationsfehler
	 */
	public static Transformer createTransformer() throws TransformerConfigurationException {
		return transformerFactory.get().newTransformer();
	}

	/**
	 * Gibt den angeforderten Transformer zurück.
	 * 
	 * @param user
	 *            User Id
	 * @param XSLName
	 *            Name der XSL Datei
	 * @return Transformer nach XSL Regeln
	 * @category XSL-T
	 * @category Caching
	 * @throws TransformerFactoryException
	 *             wenn ein Fehler beim Erzeugen des Templates oder
	 *             Transformers entsteht
	 * @see Templates#newTransformer()
	 */
	public static Transformer getTransformer(String user, String XSLName) throws TransformerFactoryException {

		// The key includes the user, for example "u1/order.xsl". The template, however, is built
		// from XSLName alone, so each user compiles and caches a separate copy.
		String fullName = user + "/" + XSLName;
		LOGGER.debug("Got request for mapping: " + fullName);
		
		Templates template = null;
		template = (Templates ) templatesCache.getObject(fullName);
		
		// The check and the add are not atomic, so concurrent callers may both compile, and the
		// last add stays in the cache.
		if (template == null) {
			template = createTemplate(XSLName);
			templatesCache.addObject(fullName, template);
		}
		try {
			// The cached Templates is shared, but every call gets a fresh Transformer with its own
			// ProtectedUriResolver.
			Transformer transformer = template.newTransformer();
			transformer.setURIResolver(new ProtectedUriResolver());
			return transformer;
		} catch (TransformerConfigurationException e) {
			throw new TransformerFactoryException("It was not possible to get a Transformer from Template!!", e);
		}
	}

	/**
	 * Erzeugt ein Template für die angegebene XSL Datei.
	 * 
	 * @param XSLName
	 *            Name der XSL Datei
	 * @return Template generiert aus der XSL Datei
	 * @throws TransformerFactoryException
	 *             wenn ein Fehler beim Erzeugen des Templates oder der
	 *             xstore URL zur XSL-Datei auftritt
	 * @see #getTransformer(String, String)
	 */
	public static Templates createTemplate(String XSLName) throws TransformerFactoryException {
		LOGGER.debug("Creating template.");
		try {
			final javax.xml.transform.TransformerFactory factory = transformerFactory.get();
			URL url;
			try {
				// A malformed xstore URL is wrapped, like compile errors.
				url = new URL(XstoreURLHelper.xstoreUrl(XSLName));
			} catch (MalformedURLException e) {
				throw new TransformerFactoryException("It was not possible to create a Template from XSL file: " + XSLName, e);
			}
			LOGGER.debug("xstore URL to mapping: " + url);
			Templates template = null;
			synchronized (factory) {
				template = factory.newTemplates(new StreamSource(url.toString()));
			}
			return template;
		} catch (TransformerConfigurationException e) {
			// The message includes the stylesheet location reported by the processor.
			throw new TransformerFactoryException("It was not possible to create a Template from XSL file: " + e.getMessageAndLocation(), e);
		}
	}
}
