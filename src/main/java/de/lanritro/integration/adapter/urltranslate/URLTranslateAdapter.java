/*
 * URL-encodes or decodes a document's text with the charset from its configuration bean. doEncode
 * can prefix a "name=" parameter and can wrap the result in a URL element, while doDecode always
 * returns plain text. Both report through the Status passed to init, so init must run before
 * either is called.
 */
package de.lanritro.integration.adapter.urltranslate;

import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.net.URLDecoder;
import java.net.URLEncoder;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

@RequiresLicense(violationReaction = Reaction.Log)
public class URLTranslateAdapter implements Adapter {

    /**
     * Returned by getConfigurationBean and read afresh on each encode or decode call.
     */
    private ConfigurationBean cbean = new ConfigurationBean();

    private Status status;

    public URLTranslateAdapter() {
    }

    @Override
    public void cleanup() throws AdapterException {
    }

    @Override
    public Object getConfigurationBean() {
        return cbean;
    }

    public void init(Status status, long actionId) throws AdapterException {
        this.status = status;
    }

    public X4Document doEncode(X4Document document) {
        String encoding = cbean.getEncoding();
        boolean toXml = cbean.getXmlOut();
        String parameter = cbean.getParameter();

        X4Document doc;

        try {
            if (toXml) {
                // create XML output...
                String urlxml = URLEncoder.encode(document.getAsString(), encoding);
                Document xmldoc = DocumentHelper.createDocument();
                Element root = xmldoc.addElement("URL");
                if (parameter != null) {
                    urlxml = parameter + urlxml;
                }
                root.addText(urlxml);
                doc = X4DocumentFactory.createX4Document(xmldoc);
            } else {
                // Text mode ends with a newline, which the XML mode does not add.
                String urltxt = URLEncoder.encode(document.getAsString(), encoding) + "\n";
                if (parameter != null) {
                    urltxt = parameter + urltxt;
                }
                doc = X4DocumentFactory.createX4Document(urltxt, encoding, null);
            }

            status.setOk();
            return doc;
        } catch (Exception e) {
            LogHelper.generalError(e);
            status.setError();
            return X4DocumentFactory.createX4Document(e.toString(), encoding, null);
        }
    }

    public X4Document doDecode(X4Document document) {
        String encoding = cbean.getEncoding();

        try {
            // "+" turns into a space and %XX sequences into characters of the given charset; a
            // newline is appended as in text-mode encoding.
            String url = URLDecoder.decode(document.getAsString(), encoding) + "\n";
            status.setOk();
            return X4DocumentFactory.createX4Document(url, encoding, null);
        } catch (Exception e) {
            LogHelper.generalError(e);
            status.setError();
            return X4DocumentFactory.createX4Document(e.toString(), encoding, null);
        }
    }

    public static class ConfigurationBean {

        String encoding;
        boolean xmlOut;
        /**
         * Stays null unless setParameter runs, and then no prefix is added.
         */
        String parameter = null;

        public void setEncoding(String encoding) {
            this.encoding = encoding;
        }

        public String getEncoding() {
            return this.encoding;
        }

        public boolean getXmlOut() {
            return this.xmlOut;
        }

        public void setXmlOut(String xmlOut) {
            // Only "true", in any letter case, gives true; any other string, including null, gives
            // false.
            this.xmlOut = new Boolean(xmlOut).booleanValue();
        }

        public void setParameter(String parameter) {
            // Stored with "=" appended, so setParameter("q") yields the prefix "q=".
            this.parameter = parameter + "=";
        }

        public String getParameter() {
            return this.parameter;
        }
    }
}
