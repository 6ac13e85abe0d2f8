/*
 * Holds a parsed REST configuration as a tree of RestNode objects and resolves request paths
 * against it. parse builds the tree from a URL, starting access inheritance at
 * AccessCheck.createInititalRoot. resolveService walks the tree fragment by fragment, turns each
 * matched node into a PathPart and picks the service of the last part. At each step a node prefers
 * the child keyed by the exact fragment and falls back to its variable child, stored under the
 * null key.
 */
package de.lanritro.integration.starter.rest;

import de.lanritro.Copyright;
import de.lanritro.integration.starter.rest.logging.http.HttpLogInfo;
import de.lanritro.integration.starter.rest.logging.http.RequestFailureCause;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class RestConfig {

    public static RestConfig parse(URL url) throws IOException, DocumentException {
        // A fresh set for each parse, handed to the parser to record the URLs it visits.
        Set<URL> visitedUrls = new HashSet<>();
        return new RestConfig(RestConfigParser.parse(url, AccessCheck.createInititalRoot(), visitedUrls));
    }

    protected final RestNode rootNode;
    private final long timeOfCreation;

    protected RestConfig(RestNode root) {
        this(root, System.currentTimeMillis());
    }

    protected RestConfig(RestNode root, long timeOfCreation) {
        this.rootNode = root;
        this.timeOfCreation = timeOfCreation;
    }

    public long getTimeOfCreation() {
        return timeOfCreation;
    }

    /**
     * A null root means no configuration is bound, so the request is marked SERVICE_UNBOUND and
     * gets the unavailable target instead of an exception. pathParts is empty only for a null
     * request path, because splitting an empty string still yields one fragment; in that case the
     * root's service is used.
     */
    public TargetService resolveService(String requestPath, HttpLogInfo info) throws DoesNotMatchException {
        if (rootNode == null) {
            info.cause = RequestFailureCause.SERVICE_UNBOUND;
            return TargetService.SERVICE_UNAVAILABLE;
        } else {
            List<PathPart> pathParts = makePathParts(requestPath);
            final Service service;
            if (pathParts.isEmpty()) {
                service = rootNode.service;
            } else {
                PathPart last = pathParts.get(pathParts.size() - 1);
                service = last.service;
            }
            return new TargetService(service, pathParts);
        }
    }

    public Element toXml() {

        if (rootNode == null) {
            return DocumentHelper.createElement("NoConfiguration");
        }
        
        Element root = rootNode.toXml();
        root.addAttribute("timeOfCreationAsMilliseconds", Long.toString(timeOfCreation));
        root.setName("Root");
        root.remove(root.attribute("value"));
        return root;
    }

    /**
     * Unlike makePathParts, this splits without a limit, so trailing empty fragments are dropped.
     * It stops, rather than failing, at the first unmatched fragment or at a REMAINDER node. E.g.
     * for "/a/b/c" where b matches a REMAINDER node, the result is "a".
     */
    public String getPathWithoutRemainder(String requestPath) {
        RestNode currentNode = rootNode;
        List<String> restNodePath = new LinkedList<>();
        for (String fragment : fixRequestPath(requestPath).split("/")) {
            currentNode = currentNode.getChildNodeFor(fragment);
            if ((currentNode == null) || currentNode.nodeType.equals(RestNodeType.REMAINDER)) {
                break;
            }
            restNodePath.add(fragment);
        }
        return restNodePath.stream().collect(Collectors.joining("/"));
    }

    private List<PathPart> makePathParts(String requestPath) throws DoesNotMatchException {
        List<PathPart> path = new ArrayList<>();
        if (requestPath != null) {
            RestNode currentNode = rootNode;
            // The -1 limit keeps trailing empty fragments, so "/a/" yields fragments "a" and "".
            // The empty fragment must then match a child keyed "" or the variable child, or
            // DoesNotMatchException is thrown.
            for (String fragment : fixRequestPath(requestPath).split("/", -1)) {
                currentNode = currentNode.getChildNodeFor(fragment);
                if (currentNode != null) {
                    PathPart part = currentNode.makePartForFragment(fragment);
                    path.add(part);
                } else {
                    throw new DoesNotMatchException(requestPath);
                }
            }
        }
        return path;
    }

    /**
     * This method helps bring the different forms of the path into a common
     * form.
     *
     * @param requestPath the input.
     * @return the path with leading '/' removed, or unchanged if no leading '/'.
     */
    private String fixRequestPath(String requestPath) {
        if (requestPath.startsWith("/")) {
            return requestPath.substring(1);
        } else {
            return requestPath;
        }
    }

    @Copyright("Copyright by LanriTro GmbH. All rights reserved.")
    static class RestNode {

        final RestNodeType nodeType;
        final String identifier;
        final Service service;
        /**
         * Keys are literal fragments, and the null key holds the variable child used for any
         * fragment that has no literal entry.
         */
        final Map<String, RestNode> children = new HashMap<>();

        public RestNode(RestNodeType nodeType, String identifier, Service service) {
            this.nodeType = nodeType;
            this.identifier = identifier;
            this.service = service;
        }

        /**
         * The variable child is emitted first. Literal children follow, sorted by element name in
         * reverse and then by their value attribute, so the output order does not depend on
         * HashMap order.
         */
        public Element toXml() {
            Element self = nodeType.makeElement(identifier);
            Optional.ofNullable(service).map(Service::toXml).ifPresent(self::add);
            RestNode varPart = children.get(null);
            if (varPart != this) {
                // guards against endless recursion on a self-referencing variable node
                Optional.ofNullable(varPart).map(RestNode::toXml).ifPresent(self::add);
            }
            children.entrySet().stream().filter(e -> e.getKey() != null).map(Map.Entry::getValue).map(RestNode::toXml).sorted(Comparator.comparing(Element::getName).reversed().thenComparing(e -> e.attributeValue("value"))).forEachOrdered(self::add);
            return self;
        }

        public PathPart makePartForFragment(String fragment) {
            return nodeType.makePathPartForFragment(identifier, fragment, service);
        }

        /**
         * An exact literal match wins; otherwise the variable child is returned, or null when
         * there is none, which callers treat as no match.
         */
        public RestNode getChildNodeFor(String fragment) {
            if (children.containsKey(fragment)) {
                return children.get(fragment);
            } else {
                return children.get(null);
            }
        }
    }

}
