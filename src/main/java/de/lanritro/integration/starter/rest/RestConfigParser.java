/*
 * Parses a REST configuration document into a tree of RestNode objects. The document at a URL is
 * first run through the configCorrection.xsl stylesheet, and its root element becomes a constant
 * node. Child elements named Constant, Variable, Remainder and Include are dispatched through a
 * name-to-method map, and each node takes its service from its own Service child or from a
 * fallback. Every child map ends with one null-key entry, either the first non-constant child or a
 * self-looping drain node. Includes recurse through a new parser that carries the set of URLs
 * already visited, so a cyclic include is logged and skipped.
 */
package de.lanritro.integration.starter.rest;

import static de.lanritro.integration.starter.rest.RestNodeType.CONSTANT;
import static de.lanritro.integration.starter.rest.RestNodeType.REMAINDER;
import static de.lanritro.integration.starter.rest.RestNodeType.VARIABLE;

import de.lanritro.Copyright;
import de.lanritro.integration.adapter.map.TransformerFactory;
import de.lanritro.integration.starter.rest.RestConfig.RestNode;
import de.lanritro.integration.starter.rest.service.NothingService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.DocumentResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class RestConfigParser {
    private static final Logger LOGGER = LoggerFactory.getLogger(RestConfig.class);

    private final URL baseUrl;

    private final AccessCheck defaultAccess;

    /**
     * URLs on the current include chain, including baseUrl itself; the set is unmodifiable and is
     * handed on to nested parsers.
     */
    private final Set<URL> visitedUrls;

    /**
     * Maps XML element names to producer methods. It is filled per instance in the constructor
     * because the method references are bound to this parser.
     */
    private final Map<String, ElementProcessor> MAKE_MAP = new HashMap<>();

    /**
     * Each call builds a fresh parser, so the per-document state (baseUrl, visited set) never
     * leaks between includes.
     */
    public static RestNode parse(URL url, final AccessCheck defaultAccess, Set<URL> visitedUrls) throws IOException, DocumentException {
        return new RestConfigParser(url, defaultAccess, visitedUrls).parseUrl();
    }

    private RestConfigParser(URL url, final AccessCheck defaultAccess, Set<URL> visitedUrls) {
        MAKE_MAP.put("Constant", this::makeConstant);
        MAKE_MAP.put("Include", this::makeInclude);
        MAKE_MAP.put("Variable", this::makeVariable);
        MAKE_MAP.put("Remainder", this::makeRemainder);
        MAKE_MAP.put("Service", this::makeService);
        this.baseUrl = url;
        this.defaultAccess = defaultAccess;

        // Copies the set so the caller's set stays unchanged. Adding baseUrl lets a nested include
        // that points back to this document be detected.
        HashSet<URL> temp = new HashSet<>(visitedUrls);
        temp.add(baseUrl);
        this.visitedUrls = Collections.unmodifiableSet(temp);
    }

    private RestNode parseUrl() throws IOException, DocumentException {
        Document config = readDocument(baseUrl);
        Element rootElement = config.getRootElement();
        // The root is always treated as a Constant; if it has no "value" attribute, its identifier
        // is "".
        return makeConstant(rootElement);
    }

    /**
     * Reads the URL through the correction stylesheet and returns the transformed result as a
     * dom4j document.
     */
    private Document readDocument(URL url) throws IOException, DocumentException {
        Document result; 
        try (
            final InputStream stream = url.openStream();
            final InputStream mappingStream = getClass().getResourceAsStream("configCorrection.xsl")) {
            try {
                final Source mapping = new StreamSource(mappingStream);

                final Transformer transformer = TransformerFactory.createTransformer(mapping);

                DocumentResult dResult = new DocumentResult();

                transformer.transform(new StreamSource(stream), dResult);
                result = dResult.getDocument();
            }  catch (TransformerException e) {
                // A TransformerException is wrapped, so callers only handle IOException and
                // DocumentException.
                throw new DocumentException(e);
            }
        } catch (RemoteException e) {
            Throwable cause = e.getCause();

            if (cause instanceof IOException) {
                throw (IOException) cause;
            }

            throw e;
        }

        return result;
    }

    // Service elements are handled by their parent node and produce no child node
    private RestNode makeService(Element serviceElement) {
        return null;
    }

    private RestNode makeNode(RestNodeType type, String identifier, Element nodeElement) {
        Service service = makeServiceForNode(nodeElement);
        RestNode node = new RestNode(type, identifier, service);
        node.children.putAll(makeChildren(nodeElement));
        return node;
    }

    private Map<String, RestNode> makeChildren(Element parent) {
        Map<String, RestNode> children = new HashMap<>();
        for (Element child : parent.elements()) {
            // Service elements resolve to makeService, which returns null, so they are neither
            // warned about nor added as children.
            ElementProcessor processor = MAKE_MAP.get(child.getName());

            if (processor != null) {
                RestNode childNode = processor.produce(child);
                if (childNode != null) {
                    // Constant children are keyed by identifier, and the first one wins on
                    // duplicates. Variable and Remainder children all share the null key, so only
                    // the first non-constant child is kept.
                    if (childNode.nodeType.isConstant()) {
                        children.putIfAbsent(childNode.identifier, childNode);
                    } else {
                        children.putIfAbsent(null, childNode);
                    }
                }
            } else {
                LOGGER.warn("unrecognized element \"" + child.getName() + "\" in " + baseUrl.toExternalForm());
            }
        }

        // With no non-constant child, a drain fills the null key, so any unmatched segment lands
        // on a NothingService.
        children.computeIfAbsent(null, k -> makeDrain(parent));

        return children;
    }

    private RestNode makeConstant(Element config) {
        String identifier = Optional.ofNullable(config.attributeValue("value")).orElse("");
        return makeNode(CONSTANT, identifier, config);
    }

    /**
     * Resolves href against baseUrl, parses the target with an AccessCheck built from this element
     * and the inherited default, and grafts the included root's service and children under a
     * constant node named by this element's "value".
     */
    private RestNode makeInclude(Element config) {
        String identifier = config.attributeValue("value");
        String url = config.attributeValue("href");

        try {
            URL target = new URL(baseUrl, url);

            // A target already on the include chain, for example A including B including A, is
            // dropped to stop endless recursion.
            if (visitedUrls.contains(target)) {
                LOGGER.error("Rest configuration contains a recursive include. Include will be ignored. baseUrl: " 
                        + baseUrl.toExternalForm() + "  targetUrl: "+target.toExternalForm());
                return null; // skip recursive includes
            }

            RestNode includee = parse(target, new AccessCheck(config, defaultAccess), visitedUrls); // recursively parse include

            RestNode includer = new RestNode(CONSTANT, identifier, includee.service);

            includer.children.putAll(includee.children);

            return includer;
        } catch(IOException | DocumentException e) {
            LOGGER.error("Problems while processing includes. " + url, e);
            // Returning null makes makeChildren drop this include and continue with its siblings.
            return null;
        }
    }

    private RestNode makeVariable(Element config) {
        String identifier = config.attributeValue("name");
        return makeNode(VARIABLE, identifier, config);
    }

    /**
     * Nested node elements under a Remainder are not parsed. The node maps the null key to itself,
     * so it matches any number of remaining path segments.
     */
    private RestNode makeRemainder(Element config) {
        String identifier = config.attributeValue("name");
        Service service = makeServiceForNode(config);
        RestNode node = new RestNode(REMAINDER, identifier, service);
        node.children.put(null, node);
        return node;
    }

    /**
     * Fallback for parents without a variable child; like a Remainder, it loops on itself under
     * the null key.
     */
    private RestNode makeDrain(Element parent) {
        RestNode node = new RestNode(REMAINDER, "##DRAIN", new NothingService(parent, defaultAccess));
        node.children.put(null, node);
        return node;
    }

    /**
     * dom4j's element(name) returns only the first Service child. Without one, a NothingService
     * configured from the node element itself is used.
     */
    private Service makeServiceForNode(Element nodeElement) {
        Element serviceElement = nodeElement.element("Service");

        if (serviceElement == null) {
            return ServiceFactory.makeNothingService(nodeElement, defaultAccess);
        }
        return ServiceFactory.makeService(serviceElement, defaultAccess);
    }

    private interface  ElementProcessor {
        RestNode produce(Element config);
    } 
}
