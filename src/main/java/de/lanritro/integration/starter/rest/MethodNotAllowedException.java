/*
 * Describes a request whose HTTP method is not served at the matched path, and turns itself into
 * the HTTP response. The constructors record the path, the attempted method and the allowed
 * methods. The comma-separated Allow string is fixed once, so the message and the header agree.
 * makeResponse then writes 404 when nothing is allowed, and otherwise 405 with the Allow header
 * and a plain-text list.
 */
package de.lanritro.integration.starter.rest;

import de.lanritro.Copyright;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class MethodNotAllowedException extends Exception {

    private static final long serialVersionUID = -3402193066079230051L;

    private final String path;
    private final String methodTried;
    private final Set<String> methodsAllowed;
    private final String allowString;

    public MethodNotAllowedException(HttpServletRequest request, String... methodsAllowed) {
        this(request.getRequestURI(), request.getMethod(), Arrays.asList(methodsAllowed));
    }

    public MethodNotAllowedException(HttpServletRequest request, Collection<String> methodsAllowed) {
        this(request.getRequestURI(), request.getMethod(), methodsAllowed);
    }

    public MethodNotAllowedException(String path, String methodTried, Collection<String> methodsAllowed) {
        super("Path: " + path + "  attempted method: " + methodTried + "  allowed methods: " + makeAllowString(methodsAllowed));
        this.path = path;
        this.methodTried = methodTried;
        // The set drops duplicates and has no fixed order, while allowString keeps the caller's
        // order and any duplicates.
        this.methodsAllowed = Collections.unmodifiableSet(new HashSet<>(methodsAllowed));
        this.allowString = makeAllowString(methodsAllowed);
    }

    /**
     * Joins with ", " and no trailing separator, e.g. [GET, POST] gives "GET, POST"; an empty
     * collection gives "".
     */
    private static String makeAllowString(Collection<String> methodsAllowed) {
        StringBuilder sb = new StringBuilder();
        String sep = "";
        for (String method : methodsAllowed) {
            sb.append(sep);
            sb.append(method);
            sep = ", ";
        }
        return sb.toString();
    }

    public String getPath() {
        return path;
    }

    public String getMethodTried() {
        return methodTried;
    }

    public Set<String> getMethodsAllowed() {
        return methodsAllowed;
    }

    public String getHttpAllowString() {
        return allowString;
    }

    /**
     * An empty allowed set means the path offers no methods at all, so a 404 with no body is sent
     * instead of a 405. Try-with-resources closes the writer after the list is written.
     */
    public void makeResponse(HttpServletResponse response) throws IOException {
        if (methodsAllowed.isEmpty()) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        } else {
            response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            response.setHeader("Allow", allowString);
            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            try (Writer out = response.getWriter()) {
                out.write("This end point only supports the following http methods:\n");
                for (String method : methodsAllowed) {
                    out.write(method);
                    out.write("\n");
                }
            }
        }
    }

}
