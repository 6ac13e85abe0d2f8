/*
 * Reads tblAccess.xml with dom4j and fills three lookups keyed by login: password, user id and
 * role names. parse must run before the getters, which return the live maps. Groups are read
 * before users because each user's role is taken from the group map.
 */
package de.lanritro.integration.server.soap.security.provider.tblaccess;

import de.lanritro.Copyright;
import de.lanritro.integration.util.dom4j.DOM4jUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

@Copyright(value = "Copyright by Example Vendor. All rights reserved.")
public class TblAccessXMLParserNoDigester {
    private Map<String, String[]> roleMap = new Hashtable<>();

    private Map<String, String> userMap = new Hashtable<>();
    private Map<String, String> loginMap = new Hashtable<>();
    private Map<String, String> groupMap = new Hashtable<>();
    public void parse(final InputStream is) throws IOException {
        final Document doc;
        try {
            doc = DOM4jUtils.readDocument(is);
        } catch (DocumentException e) {
            // A parse error becomes an IOException with the dom4j exception kept as its cause;
            // TblAccessXML in turn wraps it as SAXException.
            IOException ioe = new IOException("Problems while parsing tblAccess.xml");
            ioe.initCause(e);
            throw ioe;
        }
        handleGroups(doc);
        handleUsers(doc);
    }

    private void handleGroups(final Document doc) {
        final Element users = doc.getRootElement().element("groups");

        for (final Element group : DOM4jUtils.elements(users, "group")) {
            final String groupId = DOM4jUtils.getSafeText(group.element("id"));
            final String name = DOM4jUtils.getSafeText(group.element("name"));
            // Group ids stay as text keys, so a lookup must use the same string form, as the user
            // loop does with "1".
            groupMap.put(groupId, name);
        }
    }

    private void handleUsers(final Document doc) {
        final Element users = doc.getRootElement().element("users");

        for (final Element user : DOM4jUtils.elements(users, "user")) {
            final String login = DOM4jUtils.getSafeText(user.element("login"));
            final String userId = DOM4jUtils.getSafeText(user.element("id"));
            final String password = DOM4jUtils.getSafeText(user.element("password"));

            // A repeated login overwrites its earlier entries in all three maps, so the last user
            // element wins. If no group has id "1", the role array holds a single null.
            userMap.put(login, password);
            loginMap.put(login, userId);
            // every user gets the name of group "1" as its only role
            roleMap.put(login, new String[]{groupMap.get("1")});
        }
    }

    public Map<String, String[]> getRoleMap() {
        return roleMap;
    }

    public Map<String, String> getUserMap() {
        return userMap;
    }

    public Map<String, String> getLoginMap() {
        return loginMap;
    }
}
