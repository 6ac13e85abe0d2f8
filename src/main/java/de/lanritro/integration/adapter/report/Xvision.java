/*
 * Runs one report action: executeAction serializes the inherited input document to XML text and
 * transform turns it into XSL-FO with the stylesheet named by the "report" parameter. It then
 * looks up a processor class in report.properties under the "type" parameter, defaulting to "pdf",
 * and passes it the FO text and all parameters. Parameters come in through either setParameters
 * overload before executeAction runs. The inherited params, status and result fields carry state
 * between steps: status ends as 1 on success and -1 on every failure, with result then null or a
 * document holding a message.
 */
package de.lanritro.integration.adapter.report;

import de.lanritro.integration.adapter.map.X4TransformerFactory;
import de.lanritro.integration.adapter.map.XmapErrorListener;
import de.lanritro.integration.adapter.placeholder.PlaceholderUtils;
import de.lanritro.integration.adapter.report.process.Xvision_process;
import de.lanritro.integration.engine.X4ModuleImpl;
import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.logging.MDC;
import de.lanritro.integration.logging.i18n.ResourceBundle;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.X4XMLReaderFactory;
import de.lanritro.integration.util.XstoreURLHelper;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.dom4j.Element;
import org.dom4j.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Transforms XML input to XSL-FO and renders the output in the demanded format.
 */
@RequiresLicense(violationReaction = Reaction.Log)
public class Xvision extends X4ModuleImpl {

	private static final long serialVersionUID = -2460235445717548734L;

	private static final Logger LOGGER = LoggerFactory.getLogger(Xvision.class);
	private static final ResourceBundle BUNDLE = ResourceBundle.getInstance("de/lanritro/integration/general_bundle");

	private static final String REPORT = "report";
	private static final String UTF_8 = StandardCharsets.UTF_8.name();

	/**
	 * Maps report type names to class names of Xvision_process implementations, loaded once at
	 * class initialization; if loading throws an IOException the table stays empty, so every type
	 * lookup in executeAction returns null.
	 */
	private static Properties foProcessors = new Properties();
	
	static {
		try {
			foProcessors.load(Xvision.class.getClassLoader().getResourceAsStream("de/lanritro/integration/adapter/report/report.properties"));
		}
		catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Transforms the XML input with the given stylesheet into XSL-FO.
	 * @param in The XML input.
	 * @param XSL The location of the stylesheet.
	 * @return The transformed input, or null if the transformation failed.
	 */
	@SuppressWarnings("rawtypes")
	public CharArrayWriter transform(Reader in, String XSL) {
		CharArrayWriter out = new CharArrayWriter();
		
		try {
			// The stylesheet location is passed through encodeXstoreUrl before it becomes the
			// stylesheet source.
			Transformer transformer = X4TransformerFactory.INSTANCE.createTransformer(new StreamSource(XstoreURLHelper.encodeXstoreUrl(XSL)));
			transformer.setErrorListener(new XmapErrorListener());

			// Placeholders go in first, then String-valued params overwrite any of the same name;
			// "report" and "type" are skipped in any letter case. For example, params
			// {report=a.xsl, type=pdf, title=X} pass only title on top of the placeholders.
			Map<String, String> transformParams = new HashMap<>(createPlaceholders());
			((Map<String, String>) params).entrySet().stream()
			.filter(e -> String.class.isInstance(e.getValue()))
			.filter(e -> !("report".equalsIgnoreCase(e.getKey())) && !("type".equalsIgnoreCase(e.getKey())))
			.forEach(e -> transformParams.put(e.getKey(), e.getValue()));
			PlaceholderUtils.setXsltParameters(transformer, transformParams);
			

			Source src = null;
			// With a configured entity resolver the input is parsed by the factory's XMLReader
			// through a SAXSource; otherwise a plain StreamSource is read.
			if (X4XMLReaderFactory.hasEntityResolver()) {
			  InputSource inputSrc = new InputSource(in);
			  XMLReader reader = X4XMLReaderFactory.createXMLReader();
			  src = new SAXSource(reader, inputSrc);
			}
			else {
			  src = new StreamSource(in);
			}

			if (X4XMLReaderFactory.hasURIResolver()) {
				transformer.setURIResolver(X4XMLReaderFactory.getURIResolver());
			}

			// Output collects in memory; executeAction turns the returned writer into a
			// CharArrayReader for the processor.
			transformer.transform(src, new StreamResult(out));

			return out;
		}
		catch (TransformerConfigurationException e) {
			// A null return is the only failure signal to executeAction, which then sets status -1
			// and a message result.
			LOGGER.error(MessageFormat.format(BUNDLE.getString("general_transformer_config_error"), e.getMessage()), e);
			return null;
		}
		catch (TransformerException | SAXException e) {
			LOGGER.error(MessageFormat.format(BUNDLE.getString("general_transformation_error"), e.getMessage()), e);
			return null;
		}
	}
	
	/**
	 * Copies the name and value text of each Parameter child into params, creating a Hashtable if
	 * none exists; a repeated name keeps the last value. A Parameter without a name or value child
	 * makes selectSingleNode return null, so getText throws, and the catch sets status -1 and
	 * returns false, keeping entries already copied.
	 */
	public boolean setParameters(Element paramEl) {
		if(paramEl == null){
			return false;
		}
		LOGGER.debug("setParameters - entry[" + paramEl.asXML() + "]");
		
		if(params == null){
			params = new Hashtable();
		}
		try {
			List ndlist = paramEl.selectNodes("./Parameter");
			Iterator it = ndlist.iterator();

			while (it.hasNext()) {
				Node tmpNd = (Node) it.next();
				String paramName = tmpNd.selectSingleNode("./name").getText();
				String paramValue = tmpNd.selectSingleNode("./value").getText();
				
				if (paramName != null && paramValue != null) {
					params.put(paramName, paramValue);
				}
			}
		} catch (Exception e) {
			LogHelper.generalError(e);
			status = -1;
			LOGGER.debug("setParameters - exit");
			return false;
		}
		LOGGER.debug("setParameters - exit");
		return true;
	}
	
	@Override
	public boolean setParameters(Map parameters) {
		// Delegates to the superclass and reports success whatever it did.
		super.setParameters(parameters);
		return true;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public void executeAction() {
		
		LOGGER.debug("executeAction - entry");
		addDynParams();
		
	    LOGGER.debug("params.containsKey(\"report\") ["+params.containsKey(REPORT)+"]");
		if(params.containsKey(REPORT)) {
			String XSL = (String)params.get(REPORT);
			String report_type;
		    LOGGER.debug("params.containsKey(\"type\") ["+params.containsKey("type")+"]");
			// Without a "type" parameter the report is rendered as "pdf".
			if(params.containsKey("type")) {
				report_type = (String)params.get("type");
			} else {
				report_type = "pdf";
			}
			
			try {				
			    // These are added after "report" and "type" are read, so they reach both the
			    // stylesheet (when String-valued, as pid always is) and the processor.
			    params.put("user_id", this.getUserId());
			    params.put("pid", Long.toString(this.getPID()));
			    CharArrayReader out = null;
			    CharArrayReader in;
			    
			    // A missing input ends the action before any transformation, with status -1 and a
			    // message document as result.
			    if (input == null) {
			        status = -1;
					result = X4DocumentFactory.createX4Document("The input for the transformation cannot be null.", UTF_8, null);
					LOGGER.error("The input for the transformation cannot be null. Status = " + status + " .");
					return;
			    }
			    else {
			        in = new CharArrayReader(input.getAsDocument().asXML().toCharArray());
			    }
			    // Transform the input DOM into a FO xml
			    CharArrayWriter charArraytrans = transform(in, XSL);
			    // Null means transform already logged a configuration or transformation error.
			    if (charArraytrans == null) {
			        // No result could be transformed, so exit here
			        this.status = -1;
					this.result = X4DocumentFactory.createX4Document("An exception was thrown in the transformation, please check the X4 Server Logs for more information.", UTF_8, null);
			        return;
			    }
			    
			    // Create a reader for the transformed document.
				out = new CharArrayReader(charArraytrans.toCharArray());
			    
				// Check which class name is needed for this report type
				String processor_class_name = foProcessors.getProperty(report_type);
				// An unknown type leaves result null, unlike the other failures, which store a
				// message document.
				if (processor_class_name == null) {
					// The report type could not be found in the property file, so exit here
				    this.result = null;
				    this.status = -1;
					LOGGER.error("There is no class configured for report type " + report_type + ".");
					return;
				} else {
					LOGGER.debug("iXvision: for type '"+report_type+"' found class: '"+processor_class_name+"'");
				}
				
				// Instantiate the found class
				Xvision_process process = (Xvision_process)Class.forName(processor_class_name).newInstance();
			    try {
					// A processor exception sets result to null here, so the check below then
					// replaces it with the "No result." document.
					result = process.process(new StreamSource(out), report_type, params);
				} catch (Exception e) {
					this.status = -1;
					this.result = null;
					LOGGER.error(MessageFormat.format(BUNDLE.getString("xvision_xsl-fo_processor_error"), processor_class_name, e.getMessage()), e);
				}
			    // If no result was returned, set status and result to error
			    if (result != null) {
			        // Status 1 is set only on this path, when the processor returned a document.
			        status = 1;
			    } else {
			        this.status = -1;
					this.result = X4DocumentFactory.createX4Document("No result.", UTF_8, null);
			    }
			}
			catch (ClassNotFoundException e) {
			    status = -1;
				result = X4DocumentFactory.createX4Document(e.toString(), UTF_8, null);
				LOGGER.error(MessageFormat.format(BUNDLE.getString("xvision_class_load_failed"), report_type, e.getMessage()), e);
			}
			catch(IllegalAccessException e) {
			    status = -1;
			    result = X4DocumentFactory.createX4Document(e.toString(), UTF_8, null);
				LOGGER.error(MessageFormat.format(BUNDLE.getString("xvision_class_access_error"), report_type, e.getMessage()), e);
			}
			catch (InstantiationException e) {
			    status = -1;
			    result = X4DocumentFactory.createX4Document(e.toString(), UTF_8, null);
				LOGGER.error(MessageFormat.format(BUNDLE.getString("xvision_instance_creation_error"), report_type, e.getMessage()), e);
			}
			catch (Exception e) {
			    status = -1;
			    result = X4DocumentFactory.createX4Document(e.toString(), UTF_8, null);
				LogHelper.generalError(e);
			}
		} 
		else {
			// Without the "report" stylesheet nothing is transformed; the log names the current
			// action label and the missing key.
			status = -1;
			LOGGER.error(MessageFormat.format(BUNDLE.getString("general_action_missing_parameter"), MDC.getActionLabel(), REPORT));
			result = null;
		}
	}
	
	/**
	 * Activate and Passivate do no work and always report success.
	 */
	public boolean Activate() {
		return true;
	}

	public boolean Passivate() {
		return true;
	}

	@Override
	public void cleanUp() {}
	
}
