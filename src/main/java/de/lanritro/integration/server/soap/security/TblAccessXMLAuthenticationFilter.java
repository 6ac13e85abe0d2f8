/*
 * Checks HTTP Basic credentials against tblAccess.xml and passes the request on with the login and
 * its roles attached. A login already stored in the session skips the header check. Otherwise the
 * Authorization header is decoded and compared with the stored password through TblAccessXML. On
 * success the session is rotated, the login is stored in it and the user id goes into the logging
 * MDC before the chain runs with a MyHttpServletRequest. Every other path ends in a 401 challenge.
 */
package de.lanritro.integration.server.soap.security;

import de.lanritro.Copyright;
import de.lanritro.integration.logging.MDC;
import de.lanritro.integration.server.soap.security.provider.tblaccess.TblAccessXML;

import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

@Copyright(value = "Copyright by Example Vendor. All rights reserved.")
public class TblAccessXMLAuthenticationFilter implements
        Filter {
    /**
     * Session attribute under which the login is kept after a successful check; when it is
     * present, later requests on the same session skip the header.
     */
    private static final String USER_KEY = "de.lanritro.integration.user";

    private static Logger logger = LoggerFactory.getLogger(TblAccessXMLAuthenticationFilter.class);

    public TblAccessXMLAuthenticationFilter() {
    }

    @Copyright(value = "Copyright by Example Vendor. All rights reserved.")
    public static class MyHttpServletRequest extends
            HttpServletRequestWrapper {

        /**
         * The roles must not be null, because isUserInRole calls contains on this set directly;
         * getRemoteUser reports the authenticated login to downstream code.
         */
        private Set<String> roles = null;

        private String user = null;

        public MyHttpServletRequest(HttpServletRequest request, String user,
                                    Set<String> roles) {
            super(request);
            this.roles = roles;
            this.user = user;
        }


        public boolean isUserInRole(String roleName) {
            return roles.contains(roleName);
        }

        public String getRemoteUser() {
            return this.user;
        }

    }

    public void init(FilterConfig filterConfig) throws ServletException {

    }

    public void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain chain) throws java.io.IOException,
            javax.servlet.ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;

        // getSession(true) creates a session for every request, even an unauthenticated one, so
        // this lookup never sees a null session.
        String login = (String) httpRequest.getSession(true).getAttribute(
                USER_KEY);
        if (login != null) {
            logger.debug("login from session: " + login);
            setMDCParams(login);
            chain.doFilter(new MyHttpServletRequest(httpRequest, login,
                    getRoleSet(login)), response);
            return;
        }

        String authHeader = httpRequest.getHeader("Authorization");
        // A missing or blank header falls through to the 401 response at the end.
        if (authHeader == null || authHeader.trim().length() <= 0) {
            // do nothing
        } else {
            logger.debug("authHeader received.");
            String[] credentials = decodeCredentials(authHeader);
            // Only exactly two parts count. A decoded "user1:pw" splits into {"user1","pw"}. A
            // value with no colon, or a password that contains ':', gives another length and ends
            // in 401.
            if (credentials.length == 2) {
                if (checkCredentials(credentials[0], credentials[1])) {
                    // The session id changes before the login is stored, so the id used before
                    // authentication never carries the authenticated attribute.
                    httpRequest.changeSessionId();
                    httpRequest.getSession(true).setAttribute(USER_KEY,
                            credentials[0]);
                    setMDCParams(credentials[0]);
                    chain.doFilter(new MyHttpServletRequest(httpRequest,
                            credentials[0], getRoleSet(credentials[0])), response);
                    return;
                } else {
                    // do nothing
                }
            } else {
                // do nothing
            }
        }
        // Every failed path lands here. The chain is not called, and the challenge header asks the
        // client to resend Basic credentials.
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        httpResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        httpResponse.setHeader("WWW-authenticate", "Basic realm=\"x4\"");
    }

    /**
     * Lookup failures are logged and swallowed, so a missing user id never blocks the request.
     */
    private void setMDCParams(String login) {
        try {
            String userId = TblAccessXML.getInstance().getUserId(login);
            MDC.setUserId(userId);
        } catch (Exception e) {
            logger.error("Unable to set MDC parameters: " + e.getMessage(), e);
        }
    }

    /**
     * substring(5) drops the five-character "Basic" prefix. The MIME decoder then skips the
     * remaining space, because it ignores characters outside the Base64 alphabet. The bytes become
     * a String in the platform default charset.
     */
    private static String[] decodeCredentials(String authHeader) {
        final String decodedAuthInfo = new String(
                Base64.getMimeDecoder().decode(authHeader.substring(5)));

        return decodedAuthInfo.split(":");
    }

    /**
     * An unknown login makes TblAccessXML.getRoles throw NullPointerException, which is not caught
     * here; only a SAXException from loading the file is wrapped.
     */
    private static Set<String> getRoleSet(String login) throws ServletException {

        try {
            String[] grantedRoleNames = TblAccessXML.getInstance()
                    .getRoles(login);
            Set<String> roles = new HashSet<String>();
            roles.addAll(Arrays.asList(grantedRoleNames));
            return roles;
		} catch (org.xml.sax.SAXException saxex) {
			throw new ServletException(saxex);
		}
    }

    /**
     * A login absent from the file yields null and fails the check. A load failure surfaces as
     * RuntimeException instead of a 401.
     */
    private boolean checkCredentials(String login, String password) {
        try {
            String storedPassword = TblAccessXML.getInstance().getPassword(
                    login);
            if (storedPassword == null)
                return false;

            return storedPassword.equals(password);
        } catch (SAXException ex) {
			throw new RuntimeException(ex);
		}
    }

    public void destroy() {

    }

}
