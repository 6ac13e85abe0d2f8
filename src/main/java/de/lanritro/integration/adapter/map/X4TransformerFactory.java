package de.lanritro.integration.adapter.map;

import de.lanritro.integration.cache.api.Cache;
import de.lanritro.integration.cache.api.CacheRepository;
import de.lanritro.integration.util.XstoreURLHelper;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.TransformerFactoryImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class reads, caches and returns the XSLT Transformer.
 * 
 */
public class X4TransformerFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(X4TransformerFactory.class);

    /**
     * Shared instance; the public constructor still allows separate factories.
     */
    public static final X4TransformerFactory INSTANCE = new X4TransformerFactory();

    private TransformerFactory transformerFactory;

    /**
     * Uses XSLTC through reflection when its class loads, else Saxon with old-style Java extension
     * URIs enabled. A failed setFeature is only logged. The error listener is set on whichever
     * factory was created.
     */
    public X4TransformerFactory() {
        try {
            // First try XALAN
            Class<?> clazz = Class.forName("org.apache.xalan.xsltc.trax.TransformerFactoryImpl", true, getClass().getClassLoader());
            transformerFactory = clazz.asSubclass(TransformerFactory.class).newInstance();
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            transformerFactory = new TransformerFactoryImpl();
            try {
                transformerFactory.setFeature("http://saxon.sf.net/feature/allow-old-java-uri-format", true);
            } catch (TransformerConfigurationException ex) {
                LOGGER.error(e.getMessage(), ex);
            }
        } finally {
            transformerFactory.setErrorListener(new XmapErrorListener());
        }
    }

    public TransformerFactory getTransformerFactory() {
        return transformerFactory;
    }

    public Transformer createTransformer(Source stylesheet) throws TransformerConfigurationException {
        return transformerFactory.newTransformer(stylesheet);
    }

    public Transformer createTransformer() throws TransformerConfigurationException {
        return transformerFactory.newTransformer();
    }

    /**
     * Returns a Transformer for the given Mapping. The Template is taken from
     * the "xslt" cache; if it is not cached yet, it is created from the
     * Mapping file and added to the cache.
     * 
     * @param user
     *            The User, used together with XSLName as the cache key
     * @param XSLName
     *            The file Name for the Mapping
     * @return Return a Transformer for the Mapping.
     * @throws TransformerFactoryException
     *             If the Template or the Transformer could not be created
     */
    public Transformer getTransformer(String user, String XSLName) throws TransformerFactoryException {
        String fullName = user + "/" + XSLName;
        LOGGER.debug("Got request for mapping: " + fullName);
        Templates template = null;
        Cache templatesCache = CacheRepository.getCache("xslt");
        template = (Templates) templatesCache.getObject(fullName);
        if (template == null) {
            template = createTemplate(XSLName);
            templatesCache.addObject(fullName, template);
        }
        try {
            // The cached Templates is shared; each call gets its own Transformer because a
            // Transformer is not thread-safe.
            Transformer transformer = template.newTransformer();
            // includes and imports are resolved through ProtectedUriResolver
            transformer.setURIResolver(new ProtectedUriResolver());
            return transformer;
        } catch (TransformerConfigurationException e) {
            throw new TransformerFactoryException("It was not possible to get a Transformer from Template!!", e);
        }

    }

    /**
     * 
     * @param XSLName
     *            The Name of the XSL File ( Mapping name)
     * @return Returns a Template for a given Mapping identified by XSLName
     * @throws TransformerFactoryException
     *             Serves as a Wrapper for a
     *             javax.xml.transform.TransformerConfigurationException or a
     *             java.net.MalformedURLException
     */
    public Templates createTemplate(String XSLName) throws TransformerFactoryException {
        LOGGER.debug("Creating template.");
        try {
            TransformerFactory factory = transformerFactory;
            // build the xstore URL of the Mapping
            URL url = new URL(XstoreURLHelper.xstoreUrl(XSLName));
            LOGGER.debug("xstore URL to mapping: " + url);
            // Passing the URL string lets the factory resolve relative includes against the
            // mapping's location.
            return factory.newTemplates(new StreamSource(url.toString()));
        } catch (TransformerConfigurationException e) {
            // getMessageAndLocation adds the position in the stylesheet where compilation failed.
            throw new TransformerFactoryException("It was not possible to create a Template from XSL file: " + e.getMessageAndLocation(), e);
        } catch (MalformedURLException e) {
            // The URL could not be built, so the mapping name is reported instead.
            throw new TransformerFactoryException("It was not possible to create a Template from XSL file: " + XSLName, e);
        }

    }

}
