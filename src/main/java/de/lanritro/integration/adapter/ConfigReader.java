/*
 * Answers a request document that lists configuration keys by returning the same keys with their
 * values filled in. doGetProperties reads Key elements under /Config/X4Config/Param and looks each
 * one up in the X4 configuration. It then reads Key elements under /Config/JavaConfig/Param and
 * looks each one up as a JVM system property. The reply is built as an XML string and reparsed
 * before it is returned. init must run first because it supplies the Status that every outcome is
 * reported on, and the Configuration bean from getConfigurationBean decides whether X4 values come
 * back escaped or as raw markup.
 */
package de.lanritro.integration.adapter;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.config.X4ConfigFactory;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(displayName = "X4 Server Config Reader", category = "X4 Tools",
        description = "Outputs an XML document containing Java parameters from the X4 startup script and X4 configuration properties from "
                + "the file X4config.xml. The required parameters must be specified in an adapter-specific input XML document "
                + "that will be output supplemented with the corresponding values.",
        configurationBeanClass = ConfigReader.Configuration.class, version = "1.0.0")
public class ConfigReader implements de.lanritro.integration.adapter.core.Adapter {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigReader.class);

    /**
     * Set by init; doGetProperties calls setError or setOk on it, so calling that operation before
     * init ends in a NullPointerException.
     */
    private Status status;
    /**
     * Created once per instance and handed out by getConfigurationBean, so settings applied to
     * that same object change how getX4ConfigValue formats later values.
     */
    private final Configuration configuration = new Configuration();


    public void init(Status status, long actionId) throws AdapterException {
        this.status = status;
    }

    @Override
    public Object getConfigurationBean() {
        return this.configuration;
    }

    @Override
    public void cleanup() throws AdapterException {

    }

    @AdapterOperation(name = "Get Properties")
    public X4Document doGetProperties(X4Document x4doc) {

        Document dom4jdoc; // input document listing the requested keys
        try {
            dom4jdoc = x4doc.getAsDocument();
            // A missing document or root is turned into an exception so it takes the same path as
            // a read failure: status set to error and the exception text returned as the result
            // document.
            if (dom4jdoc == null || dom4jdoc.getRootElement() == null) {
                throw new Exception("No input document provided!");
            }
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(dom4jdoc.asXML());
            }
        } catch (Exception e) {
            status.setError();
            e.printStackTrace();
            LOGGER.warn(getWarningText());
            LOGGER.error(e.getMessage(), e);
            return X4DocumentFactory.createX4Document(e.toString(), "UTF-8", null);
        }

        // The reply is assembled as text; keys are always escaped, but X4 values are escaped only
        // when enableXmlValues is off, inside getX4ConfigValue.
        StringBuffer sb = new StringBuffer();

        sb.append("<Config>");
        // Process X4 Config
        sb.append("<X4Config>");

        List<Node> x4nodelist = dom4jdoc.selectNodes("/Config/X4Config/Param");
        LOGGER.debug("Trying to retrieve [" + x4nodelist.size() + "] X4 parameters");
        // For a Param with Key x4.mykey.name the output gets
        // <Param><Key>x4.mykey.name</Key><Value>…</Value></Param>; when the lookup gives null the
        // Value element is left out, so an absent key shows as a Param without Value.
        for (Node x4node : x4nodelist) {
            sb.append("<Param>");
            Node keyNode = x4node.selectSingleNode("Key");
            String keyText = keyNode.getText();
            sb.append("<Key>" + StringEscapeUtils.escapeXml(keyText) + "</Key>");
            String valueText = getX4ConfigValue(keyText);

            if (valueText != null) {
                sb.append("<Value>" + valueText + "</Value>");
                LOGGER.debug("X4 Parameter [" + keyText + "] has value [" + valueText + "]");
            } else {
                LOGGER.info("X4 Parameter [" + keyText + "] does not exist!");
            }
            sb.append("</Param>");
        }

        sb.append("</X4Config>");

        // Process Java Config
        sb.append("<JavaConfig>");

        List<Node> javaNodelist = dom4jdoc.selectNodes("/Config/JavaConfig/Param");
        LOGGER.debug("Trying to retrieve [" + javaNodelist.size() + "] Java Startup parameters");
        for (Node javaNode : javaNodelist) {
            sb.append("<Param>");
            Node keyNode = javaNode.selectSingleNode("Key");
            String keyText = keyNode.getText();
            sb.append("<Key>" + StringEscapeUtils.escapeXml(keyText) + "</Key>");
            // Java keys come from the running JVM's system properties, e.g. Key java.version
            // yields this JVM's version string, escaped like the key.
            String valueText = System.getProperty(keyText); // java sys prop
            if (System.getProperty(keyText) != null) {
                sb.append("<Value>" + StringEscapeUtils.escapeXml(valueText) + "</Value>");
                LOGGER.debug("Java-Parameter [" + keyText + "] has value [" + valueText + "]");
            } else {
                LOGGER.info("Java-Parameter [" + keyText + "] does not exist!");
            }
            sb.append("</Param>");
        }

        sb.append("</JavaConfig>");

        sb.append("</Config>");

        Document resultDoc;
        try {
            // Reparsing checks that the assembled text is well-formed, which matters when
            // enableXmlValues inserts unescaped markup; a parse failure sets error status and
            // returns the exception text.
            resultDoc = DOM4jUtils.parseText(sb.toString());
        } catch (DocumentException e) {
            status.setError();
            e.printStackTrace();
            LOGGER.error(e.getMessage(), e);
            return X4DocumentFactory.createX4Document(e.toString(), "UTF-8", null);
        }

        // An input with neither section still yields an empty <Config> reply with OK status; only
        // this warning hints that the input had the wrong shape.
        if (x4nodelist.size() == 0 && javaNodelist.size() == 0) {
            LOGGER.warn(getWarningText());
        }

        X4Document resultX4 = X4DocumentFactory.createX4Document(resultDoc, "UTF-8", "text/xml");
        status.setOk();

        return resultX4;

    }

    /**
     * With enableXmlValues off the plain value is escaped, so a<b becomes a&lt;b, and a null value
     * stays null. With it on, the entry's node is written as XML markup.
     */
    private String getX4ConfigValue(String keyText) {
        // With XML values on, a key missing from the X4 configuration gives an empty string
        // instead of null, so an empty Value element is written rather than omitted.
        if (!configuration.enableXmlValues)
            return StringEscapeUtils.escapeXml(X4ConfigFactory.get().getValue(keyText));
        else
            return X4ConfigFactory.get().get(keyText).map(n -> n.asXML()).orElse("");
    }

    /**
     * Logged when the input cannot be read and when no Param entries were found; the embedded
     * sample is the input shape doGetProperties expects.
     */
    private String getWarningText() {
        String warntext = "No keys could be retrieved! Possibly wrong input file? Input must look like ";
        warntext += "<Config><X4Config><Param><Key>x4.mykey.name</Key></Param></X4Config>";
        warntext += "<JavaConfig><Param><Key>java.mykey.name</Key></Param></JavaConfig></Config>";
        return warntext;
    }

    /**
     * Configuration bean of this adapter; the AdapterParameter annotation declares enableXmlValues
     * as a boolean whose default is false.
     */
    public static class Configuration {
        @AdapterParameter(dataType = AdapterParameterDataType.BOOLEAN, defaultValue = "false", description = "Provides the content of X4Config entries as XML.")
        private boolean enableXmlValues;

        public boolean isEnableXmlValues() {
            return enableXmlValues;
        }

        public void setEnableXmlValues(boolean enableXmlValues) {
            this.enableXmlValues = enableXmlValues;
        }
    }
}
