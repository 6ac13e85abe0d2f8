/*
 * Logs in through JAAS with credentials fixed in the servlet configuration and attaches the
 * resulting token plus display-name and login-name cookies. It then redirects the client to a path
 * carried Base64-encoded in the request path info, or to a configured default path. init reads the
 * parameters once; service repeats the login on every request.
 */
package de.lanritro.integration.server.support.activities;

import com.Ostermiller.util.Base64;

import de.lanritro.Copyright;
import de.lanritro.integration.starter.rest.SimpleCallbackHandler;
import de.lanritro.jaas_support.X4TokenHttpResponse;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.Principal;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Copyright(value = "Copyright by Example Vendor. All rights reserved.")
public class RedirectServlet extends HttpServlet {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    ServletConfig config;

    private String login;
    private String password;
    private String realm;
    private String defaultPath;

    @Override
    public void init(final ServletConfig config) throws ServletException {
        super.init(config);

        this.config = config;

        login = config.getInitParameter("login");
        password = config.getInitParameter("password");
        realm = config.getInitParameter("realm");
        defaultPath = config.getInitParameter("defaultPath");
    }

    @Override
    protected void service(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {

        final Subject subject = tryLogin(realm, login, password);

        String path = null;
        try {
            final String info = request.getPathInfo();
            // Path info of "/" followed by the Base64 of "/app/start" decodes to "/app/start".
            // Values of two characters or fewer, empty decodes, decodes not starting with "/" and
            // any decoding exception all leave path null, so the default is used.
            if (info != null && info.length() > 2) {
                final byte[] bytes = Base64.decodeToBytes(info.substring(1));
                if (bytes.length != 0) {
                    final String decoded = new String(bytes, UTF8);
                    if (decoded.startsWith("/")) {
                        path = decoded;
                    }
                }
            }
        } catch (Exception e) {
            // do nothing
        }

        if (path == null || path.length() == 0) {
            path = defaultPath;
        }

        // The target is the scheme, the Host header as sent and the path, e.g. "https" + "://" +
        // "server:8443" + "/app/start".
        final StringBuilder sb = new StringBuilder(2048);
        sb.append(request.getScheme());
        sb.append("://");
        sb.append(request.getHeader("Host"));
        sb.append(path);

        // The token and the cookies must be added before sendRedirect, which commits the response.
        X4TokenHttpResponse.COOKIE_SESSION.addToken(subject, response);
        if (subject != null) {
            final Set<Principal> principals = subject.getPrincipals();
            // Principals are matched by simple class name, and only the first match of each kind
            // becomes a cookie. Nothing is set when the login failed.
            principals.stream().filter(p -> "DisplayNamePrincipal".equals(p.getClass().getSimpleName())).map(p -> p.getName()).findFirst().ifPresent(value -> addCookie(response, "x4p.displayname", value));
            principals.stream().filter(p -> "LoginPrincipal".equals(p.getClass().getSimpleName())).map(p -> p.getName()).findFirst().ifPresent(value -> addCookie(response, "x4p.loginname", value));
        }

        response.sendRedirect(sb.toString());
    }

    /**
     * Returns null on LoginException, so the redirect still happens without a subject.
     */
    private Subject tryLogin(final String realm, final String login, final String password) {
        try {
            final CallbackHandler cbh = new SimpleCallbackHandler(login, password.toCharArray());
            final LoginContext context = new LoginContext(realm, cbh);
            context.login();
            return context.getSubject();

        } catch (LoginException e) {
            return null;
        }
    }

    private void addCookie(final HttpServletResponse response, final String cookieName, final String value) {
        final Cookie cookie = new Cookie(cookieName, value);
        cookie.setPath("/");
        cookie.setSecure(false);
        response.addCookie(cookie);
    }
}
