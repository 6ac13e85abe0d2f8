/*
 * Loads tblAccess.xml once, lazily, through TblAccessXMLParserNoDigester. Per-login lookups of
 * user id, password and roles are then served from the resulting maps for the life of the process.
 */
package de.lanritro.integration.server.soap.security.provider.tblaccess;

import de.lanritro.Copyright;
import de.lanritro.x4.server.project.repository.ServerConfiguration;
import de.lanritro.x4.server.project.repository.internal.beans.RepositoryRelativeFilePath;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Map;

import org.xml.sax.SAXException;

@Copyright(value = "Copyright by Example Vendor. All rights reserved.")
public class TblAccessXML {
	private static TblAccessXML _instance;

	private Map<String, String> userMap = new Hashtable<>();
    private Map<String, String> loginMap = new Hashtable<>();

	private Map<String, String[]> roleMap = new Hashtable<>();
	
	private TblAccessXML() {
	}

	/**
	 * Synchronized so that concurrent first calls load the file only once. The instance is
	 * published only after loading succeeds, so a failed load leaves _instance null and the next
	 * call retries.
	 */
	public synchronized static TblAccessXML getInstance() throws SAXException {
		if (_instance == null) {
			TblAccessXML instance = new TblAccessXML();
			instance.loadInstance();
			_instance = instance;
		}

		return _instance;
	}

	private void loadInstance() throws SAXException {
		TblAccessXMLParserNoDigester parser = new TblAccessXMLParserNoDigester();
        try(InputStream is = ServerConfiguration.INSTANCE.read(new RepositoryRelativeFilePath("tblAccess.xml"))){
            parser.parse(is);
        } catch (IOException ex) {
            // The IOException is wrapped as SAXException so callers deal with a single checked
            // type.
            throw new SAXException(ex);
        }
        roleMap = parser.getRoleMap();
        userMap = parser.getUserMap();
        loginMap = parser.getLoginMap();
	}

    public String getUserId(String login) {
        return loginMap.get(login);
    }

    public String getPassword(String user) {
		return this.userMap.get(user);
	}
	
	/**
	 * For an unknown login getPassword and getUserId return null, but this method throws
	 * NullPointerException.
	 */
	public String[] getRoles(String user) {
		String[] roles = this.roleMap.get(user);

		if (roles == null)
			throw new NullPointerException("unable to find role list for user ["
					+ user + "]");

		return roles;
	}
}
