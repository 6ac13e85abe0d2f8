/*
 * Holds the authentication and authorization settings for one level of the REST configuration and
 * applies them to an incoming request. Each instance is built from a config element plus its
 * parent's instance, so settings inherit downward from the root made by createInititalRoot, and
 * every instance shares the parent's authenticator. checkAccess has two paths. It either records
 * the requesting user and lets the request through as guest, or it logs in against the realm,
 * optionally asks the PDP, and writes a token or failure reason to the response.
 */
package de.lanritro.integration.starter.rest;

import de.lanritro.Copyright;
import de.lanritro.integration.pdp.PDP;
import de.lanritro.integration.pdp.PDPFactory;
import de.lanritro.integration.server.EJBProvider;
import de.lanritro.integration.starter.rest.logging.http.HttpLogInfo;
import de.lanritro.integration.util.StringUtils;
import de.lanritro.jaas_support.HttpRequestCallbackBuilder;
import de.lanritro.jaas_support.HttpRequestCallbackHandler;
import de.lanritro.jaas_support.LoginReasonHttpResponse;
import de.lanritro.jaas_support.ReasonedLoginException;
import de.lanritro.jaas_support.X4TokenHttpResponse;
import de.lanritro.jaas_support.cache.CacheableAuthenticator;

import java.io.IOException;
import java.util.function.Function;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Attribute;
import org.dom4j.Element;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class AccessCheck {

    private static final String ATTRIBUTE_REALM = "realm";
    /**
     * Obtained once when the class loads and shared by every instance; only checkPEP uses it.
     */
    private static final PDP pdp = PDPFactory.get();

    /**
     * Derived from realm: true exactly when a non-blank realm is configured or inherited, and only
     * then does checkAccess perform a login.
     */
    private final boolean checkNeeded;
    private final String realm;
    private final boolean guestAllowed;
    private final boolean wadlAllowed;
    private final String pepApp;
    private final String pepAction;
    private final X4TokenHttpResponse tokenReturn;
    private final LoginReasonHttpResponse loginFailureReturn;
    private final boolean isPepEnabled;
    /**
     * Copied unchanged from the parent, so the authenticator given to createInititalRoot is used
     * at every level.
     */
    private final CacheableAuthenticator authenticator;

    public AccessCheck(Element config, AccessCheck parentAccess) {
        this.authenticator = parentAccess.authenticator;

        // A blank or whitespace-only realm becomes null, which switches checking off for this
        // node; e.g. realm="  " gives realm null and checkNeeded false.
        String tempRealm = extractOrDefault(config, ATTRIBUTE_REALM, parentAccess.realm);
        if (tempRealm!=null && tempRealm.trim().length()>0) {
            this.realm = tempRealm.trim();
        } else {
            this.realm = null;
        }

        this.guestAllowed = extractOrDefault(config, "guestAllowed", parentAccess.guestAllowed);
        this.wadlAllowed = extractOrDefault(config, "wadlAllowed", parentAccess.wadlAllowed);
        this.pepApp = extractOrDefault(config, "pepApp", parentAccess.pepApp);
        this.pepAction = extractOrDefault(config, "pepAction", parentAccess.pepAction);
        // Enum valueOf needs the exact constant name after trimming; an unknown name makes this
        // constructor throw IllegalArgumentException.
        this.tokenReturn = extractOrDefault(config, "tokenReturn", parentAccess.tokenReturn, X4TokenHttpResponse::valueOf);
        this.loginFailureReturn = extractOrDefault(config, "loginFailureReturn", parentAccess.loginFailureReturn, LoginReasonHttpResponse::valueOf);

        this.checkNeeded = realm!=null;
        // Either a non-blank pepApp or a non-blank pepAction is enough to enable the PDP check.
        this.isPepEnabled = (StringUtils.isNotEmptyTrim(pepApp) || StringUtils.isNotEmptyTrim(pepAction));
    }

    /**
     * Root settings are no realm, no guest or WADL access, no PEP, and NONE for token and failure
     * responses, so a child that configures nothing performs no check.
     */
    private AccessCheck(CacheableAuthenticator authenticator) {
        this.authenticator = authenticator;
        this.checkNeeded = false;
        this.realm = null;
        this.guestAllowed = false;
        this.wadlAllowed = false;
        this.pepApp = null;
        this.pepAction = null;
        this.tokenReturn = X4TokenHttpResponse.NONE;
        this.loginFailureReturn = LoginReasonHttpResponse.NONE;
        this.isPepEnabled = false;
    }

    public static AccessCheck createInititalRoot() {
        return new AccessCheck(EJBProvider.getAuthenticator());
    }

    private String extractOrDefault(Element base, String attributeName, String defaultVaule) {
        return extractOrDefault(base, attributeName, defaultVaule, String::toString);
    }

    private boolean extractOrDefault(Element base, String attributeName, boolean defaultVaule) {
        return extractOrDefault(base, attributeName, defaultVaule, Boolean::valueOf);
    }

    /**
     * Looks for the attribute on the element first and then on each ancestor up the DOM tree, so
     * the nearest element that sets it wins over parentAccess's value. The default applies only
     * when no element in the chain has it. The text is trimmed before conversion, so for booleans
     * " TRUE " gives true and anything other than "true" (ignoring case) gives false.
     */
    private <T> T extractOrDefault(Element base, String attributeName, T defaultVaule, Function<String, T> converter) {

        Element current = base;
        Attribute attrib = null;
        while (current != null && attrib == null) {
            attrib = current.attribute(attributeName);
            current = current.getParent();
        }

        if (attrib == null) {
            return defaultVaule;
        }

        String textValue = attrib.getText();

        if (textValue == null) {
            return defaultVaule;
        }

        textValue = textValue.trim();

        return converter.apply(textValue);
    }

    /**
     * Always fills realm and guestAllowed in the log info. Returns the logged-in subject, or null
     * when the request proceeds as guest. Throws AccessDeniedException when login fails and guests
     * are not allowed, or AccessForbiddenException when the PDP refuses.
     */
    public Subject checkAccess(HttpServletRequest request, HttpServletResponse response, HttpLogInfo info) throws AccessDeniedException, IOException {

        info.realm = getRealm();
        info.guestAllowed = guestAllowed;

        if (checkNeeded) {
            return determineSubject(request, response, info);
        }

        // No login happens here; the name is read from the request only so the log can show who
        // asked.
        CallbackHandler cbh = HttpRequestCallbackBuilder.checkAll().build(request);
        info.requestingUser = getRequestingUser(cbh);
        info.proceededAsGuest = true;

        return null;
    }

    /**
     * Login, PDP check and token output run in this order, so a token is written only after both
     * succeed. A failed login leaves subject null: the request then continues without a subject if
     * guests are allowed, and otherwise checkGuest throws. An AccessForbiddenException from
     * checkPEP is not caught here and reaches the caller.
     */
    private Subject determineSubject(HttpServletRequest request, HttpServletResponse response, HttpLogInfo info) throws IOException, AccessDeniedException {
        Subject subject = null;

        try {
            HttpRequestCallbackHandler cbh = HttpRequestCallbackBuilder.checkAll().build(request);
            info.requestingUser = getRequestingUser(cbh);
            subject = authenticator.doLogin(cbh, realm);
            if (isPEP()) {
                checkPEP(subject);
            }

            tokenReturn.addToken(subject, response);
        } catch (ReasonedLoginException e) {
            loginFailureReturn.addReason(e.getReason(), response);
            checkGuest(e);
        } catch (LoginException e) {
            checkGuest(e);
        }

        // True after any swallowed login failure; a successful login sets it false.
        info.proceededAsGuest = (subject == null);

        return subject;
    }

    /**
     * DENY, DECISION_DELAYED and ERROR each throw, using the PDP's reason when present and a fixed
     * message otherwise; every other response type returns and grants access.
     */
    private void checkPEP(Subject subject) throws AccessForbiddenException {
        PDP.Response pdpResponse = pdp.authorizationRequest(pepApp, pepAction, new PDP.Context(subject));
        switch (pdpResponse.type) {
            case DENY:
                throw new AccessForbiddenException(this, pdpResponse.reason.orElse("PDP denied access."));
            case DECISION_DELAYED:
                throw new AccessForbiddenException(this, pdpResponse.reason.orElse("Access temporarily denied. PDP delayed decision."));
            case ERROR:
                throw new AccessForbiddenException(this, pdpResponse.reason.orElse("PDP terminated with failure."));
            default:
                return;
        }
    }

    /**
     * Any failure from the handler yields null instead of propagating, so reading the name never
     * blocks a request.
     */
    private String getRequestingUser(CallbackHandler cbh) {
        String username;
        NameCallback nameCallback = new NameCallback("name");
        try {
            cbh.handle(new Callback[]{nameCallback});
            username = nameCallback.getName();
        } catch (Exception e) {
            username = null;
        }

        return username;
    }

    private void checkGuest(Exception e) throws AccessDeniedException {
        if (!guestAllowed) {
            throw new AccessDeniedException(this, e);
        }
    }

    private boolean isPEP() {
        return isPepEnabled;
    }

    public String getRealm() {
        return realm;
    }

    /**
     * Writes the effective settings for XML output; a null realm is written as an empty string,
     * which the constructor reads back as null.
     */
    public void addAttributesTo(Element container) {
        if (realm == null) {
            container.addAttribute(ATTRIBUTE_REALM, "");
        } else {
            container.addAttribute(ATTRIBUTE_REALM, realm);
        }
        container.addAttribute("guestAllowed", Boolean.toString(guestAllowed));
        container.addAttribute("wadlAllowed", Boolean.toString(wadlAllowed));
        container.addAttribute("tokenReturn", tokenReturn.name());
        container.addAttribute("loginFailureReturn", loginFailureReturn.name());
    }

}
