package de.lanritro.integration.adapter.map;

import de.lanritro.integration.adapter.placeholder.PlaceholderUtils;
import de.lanritro.integration.engine.X4ModuleImpl;
import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.logging.MDC;
import de.lanritro.integration.logging.i18n.ResourceBundle;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.X4XMLReaderFactory;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;
import de.lanritro.x4.server.shared.xml.XmlTools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.xml.stream.XMLStreamException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.dom4j.io.DocumentSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Xmap is an Adapter to transform documents with XSLT.
 * 
 */
@RequiresLicense(violationReaction = Reaction.Execute)
public class Xmap extends X4ModuleImpl {
	private static final long serialVersionUID = 6713751969797687352L;

	private static final Logger LOGGER = LoggerFactory.getLogger(Xmap.class);
	private static final ResourceBundle BUNDLE = ResourceBundle.getInstance("de/lanritro/integration/general_bundle");

	private XmlTools xmlTools = new XmlTools();
	private String xsl = null;
	private String xslMethod = null;
	private String mimeType = null;
	private String outputEncoding = null;

	/**
	 * The transformation is handled here.
	 * 
	 * @param src
	 *            The input as a Source Object.
	 * @return the output of the transformation as a byte array.
	 * @throws IOException
	 * @throws TransformerFactoryException
	 * @throws TransformerException
	 */
	private byte[] transform(Source src) throws IOException, TransformerFactoryException, TransformerException {
		LOGGER.debug("transform - entry");
		// Stays -1 unless the transform call below returns; any exception in between leaves this
		// failure status for executeAction's handler.
		status = -1;
		try (ByteArrayOutputStream out = new ByteArrayOutputStream(16384);) {
			LOGGER.debug("create transformer factory...");
			Transformer transformer = X4TransformerFactory.INSTANCE.getTransformer(getUserId(), xsl);
			// Output properties are read from the stylesheet before transforming; executeAction
			// uses the method to decide whether to scan for processing instructions, and the
			// encoding and media type to build the result.
			xslMethod = transformer.getOutputProperty(OutputKeys.METHOD);
			outputEncoding = transformer.getOutputProperty(OutputKeys.ENCODING);
			mimeType = transformer.getOutputProperty(OutputKeys.MEDIA_TYPE);
			transformer.setErrorListener(new XmapErrorListener());
			// add parameters to transformer
			Map<String, String> transformParams = new HashMap<>();
			// Placeholders go in first so that an action parameter of the same name overrides
			// them.
			transformParams.putAll(createPlaceholders());
			params.forEach((key, value) -> {
				String name = (String) key;
				// Only String values become XSLT parameters; "xsl" and "compiled" are skipped in
				// any letter case, so the stylesheet parameter itself is never passed on.
				if (name != null && value instanceof String && !name.equalsIgnoreCase("xsl") && !name.equalsIgnoreCase("compiled")) {
					transformParams.put(name, (String) value);
				}
			});
			PlaceholderUtils.setXsltParameters(transformer, transformParams);
			LOGGER.debug("transformation...");
			if (X4XMLReaderFactory.hasURIResolver()) {
				transformer.setURIResolver(X4XMLReaderFactory.getURIResolver());
			}
			transformer.transform(src, new StreamResult(out));
			LOGGER.debug("transformation ends");
			status = 1;
			return out.toByteArray();
		}
	}

	/**
	 * The input for the transformation is created here. X4XMLReaderFactory is
	 * used to create the reader.
	 * 
	 * @see de.lanritro.integration.util.X4XMLReaderFactory
	 * @return A source object with the data from the input document.
	 * @throws SAXException
	 */
	private Source makeSource() throws SAXException {
		// A missing or non-"true" flag parses as false, so the real input is the default; with the
		// flag the stylesheet runs against a document holding only an empty root element named
		// "empty".
		if (Boolean.parseBoolean((String) params.get("X4EMPTYINPUT"))) {
			return new DocumentSource(DOM4jUtils.createDocumentWithRootElement("empty"));
		} else {
			if (input != null) {
				InputSource inputSrc = new InputSource(input.getAsInputStream());
				XMLReader reader = X4XMLReaderFactory.createXMLReader();
				return new SAXSource(reader, inputSrc);
			}
			// Caught by executeAction's handler and turned into an error result with status -1.
			throw new NullPointerException("The input for the transformation cannot be null.");
		}
	}

	/**
	 * Logs a message with the log level that matches the given condition state.
	 * 
	 * @param level
	 *            Conditionstate of the message.
	 * @param msg
	 *            Message
	 */
	public void clog(String level, String msg) {
		LOGGER.debug("clog - entry");
		// A null level is logged as an error like "4" and "3"; a level starting with any other
		// character is not logged at all.
		if (level == null || level.startsWith("4")) {
			LOGGER.error(msg);
		} else if (level.startsWith("3")) {
			LOGGER.error(msg);
		} else if (level.startsWith("2")) {
			LOGGER.warn(msg);
		} else if (level.startsWith("1")) {
			LOGGER.info(msg);
		}
		LOGGER.debug("clog - exit");
	}

	@Override
	public boolean setParameters(Map parameters) {
		super.setParameters(parameters);
		// Copied into a new map so that the entries added later (user_id, pid) do not change the
		// caller's map.
		params = new HashMap<>();
		params.putAll(parameters);
		return true;
	}

	/**
	 * executeAction is overridden to execute the transformation. Exceptions are
	 * caught and written to the status variable.
	 */
	@Override
	public void executeAction() {
		try {
			LOGGER.debug("executeAction - entry");

			addDynParams();
			replacePlaceholders(params);
			if (params.containsKey("XSL")) {
				xsl = (String) params.get("XSL");
			} else {
				status = -1;
				LOGGER.error(MessageFormat.format(BUNDLE.getString("general_action_missing_parameter"), MDC.getActionLabel(), "XSL"));
			}
			LOGGER.debug("Replace Placeholders");
			// Added after placeholder replacement, so these values are not placeholder-processed,
			// yet transform still hands them to the stylesheet as parameters.
			params.put("user_id", getUserId());
			params.put("pid", Long.toString(getPID()));
			/* do transformation */
			Source source = makeSource();
			byte[] transformed = transform(source);
			if (transformed != null) {
				// Stylesheets that declare no output encoding are treated as UTF-8 for decoding,
				// re-encoding and the result document.
				if (outputEncoding == null) {
					outputEncoding = "UTF-8";
				}
				// replace User defined placeholders if available
				if (params.get("X4PlaceholderURL") != null) {
					// Decoded and re-encoded with the same encoding, so the bytes stay in
					// outputEncoding.
					String transResult = new String(transformed, outputEncoding);
					transResult = replaceUDPlaceholders(transResult);
					transformed = transResult.getBytes(outputEncoding);
				}
				result = X4DocumentFactory.createX4Document(transformed, outputEncoding, mimeType);
				// Returning here leaves dynParams as they were, neither reset nor filled.
				if (Boolean.parseBoolean((String) params.get("X4SKIPDYNPARAM"))) {
					return;
				} else {
					dynParams = new Hashtable<>();
					// parse output to get the set dynamic parameters if
					// outputmethod is "xml"
					if (xslMethod == null || xslMethod.equalsIgnoreCase("xml")) {
						try (InputStream in = new ByteArrayInputStream(transformed);) {
							XmapProcessingInstructions specialResult = TransformerOutputParser.parseTransformerOutput(in);
							if (specialResult != null) {
								if (specialResult.isStateSet()) {
									status = specialResult.getState();
								}
								dynParams.putAll(specialResult.getParams());
								for (int i = 0; i < specialResult.getLogs().size(); i++) {
									XmapProcessingInstructions.LogInfo info = specialResult.getLogs().get(i);
									clog(info.getNumber(), info.getText());
								}
								if (specialResult.isResult()) {
									result = specialResult.getResult();
								}
								// Checked after the result replacement, so a NoResult instruction
								// wins even when a result was also supplied.
								if (specialResult.isNoResult()) {
									result = null;
								}
								// Applies to whichever result is current, including one supplied
								// by the instructions.
								if (result != null && Boolean.parseBoolean((String) params.get("X4REMOVEPROCESSINGINSTRUCTIONS"))) {
									result = removeX4ProcessingInstructionsFromResult();
								}
							}
						} catch (XMLStreamException e) {
							// Output that should be XML but cannot be parsed replaces the result
							// with an error text and sets status -1.
							LOGGER.error("Result should be an XML but it was not parsable!!", e);
							status = -1;
							result = X4DocumentFactory.createX4Document(
									"Result should be an XML but it was not parsable!!! " + "See X4 Server Log for more information.", StandardCharsets.UTF_8.name(), null);
						}
					}
				}
			} else {
				status = -1;
				result = X4DocumentFactory.createX4Document("Transformation failed.", "UTF-8", null);
			}
		} catch (Exception e) {
			// Any failure, including the null-input exception from makeSource, ends with status -1
			// and a text result carrying the exception message.
			status = -1;
			LogHelper.generalError(e);
			result = X4DocumentFactory.createX4Document(e.getMessage() + " See X4 Server Log for more information.", StandardCharsets.UTF_8.name(), null);
		}
		LOGGER.debug("executeAction - exit");
	}

	private X4Document removeX4ProcessingInstructionsFromResult() {
		Document document = xmlTools.readFrom(result.getAsInputStream());
		// Only these four instruction names are removed; any other processing instruction stays in
		// the output.
		NodeList processingInstructions = xmlTools
				.selectNodes("//processing-instruction()[name()='Loginfo' or name()='DynamicParameter' or name()='ConditionState' or name()='NoResult']", document);
		// With nothing to remove the original document is returned as is, without reserializing.
		if (processingInstructions.getLength() == 0) {
			return result;
		}
		for (int i = 0; i < processingInstructions.getLength(); i++) {
			Node processingInstruction = processingInstructions.item(i);
			processingInstruction.getParentNode().removeChild(processingInstruction);
		}
		// Reserialized with the stylesheet's encoding and media type, matching the untouched case.
		return X4DocumentFactory.createX4Document(xmlTools.asBytes(document), outputEncoding, mimeType);
	}

	/**
	 * Nothing to clean up.
	 */
	@Override
	public void cleanUp() {
	}

	/**
	 * Reports whether any node in the document is a CDATA section.
	 */
	private boolean hasCDATA(Document document) {
		NodeList textNodes = xmlTools.selectNodes("//node()", document);
		boolean hasCDATA = false;
		// The check runs in the update clause, so the loop stops right after the first CDATA node.
		for (int i = 0; i < textNodes.getLength() && !hasCDATA; hasCDATA = textNodes.item(i).getNodeType() == Node.CDATA_SECTION_NODE, i++)
			;
		return hasCDATA;
	}

	/*
	 * Replaces the Placeholders given in the base String. The real placeholder (the
	 * value) is taken from the passed properties. If no value could be found, a
	 * placeholder missing placeholder is inserted instead.
	 * 
	 * @param baseString The string where all placeholders due to be replaced
	 * 
	 * @return the input baseString where all placeholders were replaced
	 */
	private String replace(String baseString, Properties ph) throws IOException {

		// Text between two '%' is a key: "a%x%b" with x=1 gives "a1b", and an unknown key y gives
		// "a#MISSING_PLACEHOLDER:y#b".
		Reader reader = new StringReader(baseString);
		StringBuilder resultBuilder = new StringBuilder(baseString.length());
		StringBuilder phBuilder = null;
		int next = reader.read();
		boolean hasChanged = false;
		while (next != -1) {
			char c = (char) next;
			if (c == '%') {
				if (phBuilder == null) {
					// start
					phBuilder = new StringBuilder(50);
				} else {
					// end --> found placeholder
					hasChanged = true;
					String key = phBuilder.toString();
					Object value = ph.get(key);
					if (value != null) {
						// found value -> insert it into the result
						String strValue = value.toString().replace("&", "&amp;");
						// recursive replacing, as the real value may contain placeholders itself
						strValue = replace(strValue, ph);
						resultBuilder.append(strValue);
					} else {
						// nothing found --> insert the fake placeholder
						resultBuilder.append("#MISSING_PLACEHOLDER:");
						resultBuilder.append(key);
						resultBuilder.append("#");
					}
					phBuilder = null;
				}
			} else {
				if (phBuilder == null) {
					resultBuilder.append(c);
				} else {
					phBuilder.append(c);
				}
			}
			next = reader.read();
		}
		// An unmatched '%' is kept literally, so "50%" stays "50%".
		if (phBuilder != null) {
			// placeholder not closed -> insert everything that was read after the initial
			// %
			resultBuilder.append('%');
			resultBuilder.append(phBuilder.toString());
		}
		// return the result
		if (hasChanged) {
			return resultBuilder.toString();
		} else {
			return baseString;
		}
	}

	/**
	 * This Method will replace any placeholders with the values from the
	 * placeholder document found at the placeholder url.
	 * 
	 * @param baseString
	 *            The String to handle
	 * @return The String with placeholders from the url replaced
	 */
	private String replaceUDPlaceholders(String baseString) {
		Properties ph;
		try {
			// A URL that is malformed, unreachable or not parsable is logged and leaves the text
			// unchanged.
			URL url = new URL((String) params.get("X4PlaceholderURL"));
			try (InputStream phDoc = url.openStream();) {
				// get properties Document
				ph = new Properties();
				// The document must be in the Java properties XML format read by
				// Properties.loadFromXML.
				ph.loadFromXML(phDoc);
				// replace the placeholders
				return replace(baseString, ph);
			}
		} catch (MalformedURLException e) {
			LOGGER.error("Problems placeholder document location: ", e);
			// no replacement was possible, therefore just return the original baseString.
			return baseString;
		} catch (Exception e) {
			LOGGER.error("Problems while replacing placeholders: ", e);
			// return the original baseString
			return baseString;
		}
	}
}
