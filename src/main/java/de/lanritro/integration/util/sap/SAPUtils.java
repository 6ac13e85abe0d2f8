/*
 * Converts between JCo function parameter lists and dom4j XML, and loads SAP settings from a URL.
 * The read methods take a parent element, select its section child and walk the JCo fields
 * recursively. handleFieldIterator matches each field to a child element of the same name, and
 * handleField dispatches to handleStructure, handleTable or setFieldValue. Structures and tables
 * loop back into handleFieldIterator for any nesting depth. createBapiCallDocument goes the other
 * way, parsing each list's toXML output into a detached element under an X4SAP/bapicall skeleton.
 */
package de.lanritro.integration.util.sap;

import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

import de.lanritro.integration.util.config.X4ConfigFactory;
import de.lanritro.integration.util.dom4j.DOM4jUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SAPUtils
{
	static final String REPLACEMENT_CHARACTER = "&#xffdf;";
	/**
	 * Matches decimal or hex character references for code points 0 to 31, with optional leading
	 * zeros. "&#27;", "&#0027;" and "&#x1B;" match; "&#32;" and "&#x20;" do not.
	 */
	private static final Pattern FILTER_CONTROL_CHARS = Pattern.compile("&#(0*([012]?[0-9]|3[0-1])|x0*[01]?[0-9A-Fa-f]);");
	private static final String INPUT_SECTION_TAG = "INPUT";
	private static final String OUTPUT_SECTION_TAG = "OUTPUT";
	private static final String TABLES_SECTION_TAG = "TABLES";
	private static final String ITEM_TAG = "item";
	private static final String BAPI_ID_ATTR_TAG = "id";
	private static final String BAPI_NAME_ATTR_TAG = "name";
	private static final String TID_ATTR_TAG = "tid";
	private static final String TABLE_TAG = "table";
	private static final String OUTPUT_TAG = "output";
	private static final String INPUT_TAG = "input";
	private static final String BAPICALL_TAG = "bapicall";
	private static final String X4SAP_TAG = "X4SAP";
	private static final Logger LOGGER = LoggerFactory.getLogger(SAPUtils.class);

	/**
	 * read the &lt;input&gt; element of the JCO call and fill the parameter list with the values contained
	 * 
	 * @param pList
	 * @param element
	 * @see #createBapiCallDocument(String, String, JCoFunction, boolean)
	 */
	public static void readInputParametersFromXML(JCoParameterList pList, Element element)
	{
		// A null element leaves the parameter list unchanged. A missing INPUT child does too,
		// because handleFieldIterator returns on a null container.
		if (element == null)
		{
			return;
		}
		handleParameterList(pList, element.element(INPUT_SECTION_TAG));
	}

	public static void readOutputParametersFromXML(JCoParameterList pList, Element element)
	{
		if (element == null)
		{
			return;
			// TODO log error!
		}
		handleParameterList(pList, element.element(OUTPUT_SECTION_TAG));
	}

	/**
	 * The structure test comes before the table test, and only fields that are neither receive the
	 * element's text.
	 */
	@SuppressWarnings("unchecked")
	/**
	 * fill a field from its element, depending on whether it is a structure, a table or a simple value
	 */
	private static void handleField(JCoField field, Element element)
	{
		if (field.isStructure())
		{
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug("field " + field.getName() + " is a structure");
			}
			handleStructure(field.getStructure(), element);
		} else
		{
			if (field.isTable())
			{
				if (LOGGER.isDebugEnabled())
				{
					LOGGER.debug("field " + field.getName() + " is a table");
				}
				handleTable(field.getTable(), element);
			} else
			{
				if (LOGGER.isDebugEnabled())
				{
					LOGGER.debug("field " + field.getName() + " is a simple value");
				}
				setFieldValue(field, element);
			}
		}
	}

	/**
	 * An element with child elements is only logged, because a simple field cannot take nested
	 * content; the field keeps its value.
	 */
	private static void setFieldValue(JCoField field, Element element)
	{
		if (!hasChildElements(element))
		{
			String text = element.getText();
			if (text.length() > 0)
			{
				field.setValue(text);
			} // empty text leaves the field untouched
		} else
		{
			LOGGER.warn("The field " + field.getName() + " expects a simple value, but the corresponding element contained child elements");
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug(element.asXML());
			}
		}
	}

	private static boolean hasChildElements(Element element)
	{
		return element.elementIterator().hasNext();
	}

	private static void handleTable(JCoTable table, Element container)
	{
		if (container == null)
		{
			return;
		}
		boolean useGenericTableHandling = true; // default mode
		// A table with exactly one simple column uses single-column mode, so its items may hold
		// the value directly. Any other shape, including a single structure or table column, needs
		// one child element per field.
		if (table.getFieldCount() == 1)
		{

			JCoField field = table.getFieldIterator().nextField(); // this is
																	// the only
																	// field

			useGenericTableHandling = field.isStructure() || field.isTable();
		}

		String tableName = container.getName();
		String startRowMessage = "start row for table " + tableName;
		if (useGenericTableHandling)
		{
			for (Element item : DOM4jUtils.elements(container, ITEM_TAG))
			{
				LOGGER.debug(startRowMessage);
				// appendRow makes the new row current, so the field writes in handleFieldIterator
				// go into it.
				table.appendRow();
				handleFieldIterator(table, item);
			}
		} else
		{
			LOGGER.debug("filling table in single column mode");
			for (Element item : DOM4jUtils.elements(container, ITEM_TAG))
			{
				LOGGER.debug(startRowMessage);
				table.appendRow();
				if (hasChildElements(item))
				{
					handleFieldIterator(table, item);
				} else
				{
					LOGGER.debug("no child element in item, setting value on first field");
					// Example: for a one-column table, an item element whose only content is the
					// text 4711 sets that column of the new row. An item with a named child
					// element goes through the name lookup instead.
					setFieldValue(table.getFieldIterator().nextField(), item);
				}
			}
		}
		LOGGER.debug("end table " + tableName); //$NON-NLS-1$
	}

	private static void handleParameterList(JCoParameterList parameters, Element container)
	{
		handleFieldIterator(parameters, container);
	}

	private static void handleStructure(JCoStructure structure, Element container)
	{
		handleFieldIterator(structure, container);
	}

	/**
	 * Fields are driven from the JCo side: each field looks up the first child element with
	 * exactly its name. XML elements without a matching field are ignored, and fields without an
	 * element keep their current value.
	 */
	private static void handleFieldIterator(Iterable<JCoField> fieldIterator, Element container)
	{
		if (container == null)
		{
			return;
		}
		for (JCoField field : fieldIterator)
		{
			String name = field.getName();
			Element element = container.element(name);
			if (element != null)
			{
				if (LOGGER.isDebugEnabled())
				{
					LOGGER.debug("Found " + name);
				}
				handleField(field, element);
			} else
					{
				if (LOGGER.isDebugEnabled())
				{
					LOGGER.debug("Unable to find " + name);
				}
			}
		}
	}

	/**
	 * read the &lt;tables&gt; element of the JCO call and fill the parameter list with the values contained
	 * 
	 * @param pList
	 * @param element
	 * @see #createBapiCallDocument(String, String, JCoFunction, boolean)
	 */
	public static void readTableParametersFromXML(JCoParameterList pList, Element element)
	{
		if (element == null)
		{
			return;
		}
		handleParameterList(pList, element.element(TABLES_SECTION_TAG));
	}
	
	/**
	 * Builds an X4SAP root with an optional tid attribute and a bapicall child holding empty
	 * input, output and table elements. With a function, bapicall also gets its name, the optional
	 * id, and each non-null import, export and table list parsed into the matching section.
	 */
	public static Document createBapiCallDocument(String tid, String bapiId, JCoFunction func, boolean replaceEscapedControlCharacters) throws DocumentException
	{
		Document doc = DocumentFactory.getInstance().createDocument();
		Element root = doc.addElement(X4SAP_TAG);
		Element bapiCall = root.addElement(BAPICALL_TAG);
		bapiCall.addElement(INPUT_TAG);
		bapiCall.addElement(OUTPUT_TAG);
		bapiCall.addElement(TABLE_TAG);
		if (tid != null)
		{
			root.addAttribute(TID_ATTR_TAG, tid);
		}
		if (func != null)
		{
			bapiCall.addAttribute(BAPI_NAME_ATTR_TAG, func.getName());

			if (bapiId != null)
			{
				bapiCall.addAttribute(BAPI_ID_ATTR_TAG, bapiId);
			}
			if (func.getImportParameterList() != null)
			{
				bapiCall.element(INPUT_TAG).add(
						getDOM4jParameterList(func.getImportParameterList().toXML(), replaceEscapedControlCharacters));
			}
			if (func.getExportParameterList() != null)
			{
				bapiCall.element(OUTPUT_TAG).add(
						getDOM4jParameterList(func.getExportParameterList().toXML(), replaceEscapedControlCharacters));
			}
			if (func.getTableParameterList() != null)
			{
				bapiCall.element(TABLE_TAG).add(
						getDOM4jParameterList(func.getTableParameterList().toXML(), replaceEscapedControlCharacters));
			}
		}
		return doc;
	}

	/**
	 * XML 1.0 forbids character references to most code points below 32, so parseText would reject
	 * them unless they are replaced first. The root is detached because dom4j refuses to add a
	 * node that still has a parent.
	 */
	public static Node getDOM4jParameterList(String xml, boolean replaceEscapedControlCharacters) throws DocumentException
	{
		if (LOGGER.isTraceEnabled())
			LOGGER.trace("getDOM4jParameterList():: entry");
		if (LOGGER.isTraceEnabled())
			LOGGER.trace("input xml :  " + xml);

		if (replaceEscapedControlCharacters)
			xml = replaceEscapedControlCharacters(xml);

		Document paramsDoc = DOM4jUtils.parseText(xml);
		if (LOGGER.isTraceEnabled())
			LOGGER.trace("parsed doc: " + paramsDoc.asXML());
		Element inputEl = paramsDoc.getRootElement();
		if (LOGGER.isTraceEnabled())
			LOGGER.trace("getDOM4jParameterList():: exit");
		return inputEl.detach();

	}

	/**
	 * Matches for tab, line feed and carriage return are not replaced, and appendReplacement and
	 * appendTail still copy them through. Example: "a&#1;b&#10;" becomes "a" +
	 * REPLACEMENT_CHARACTER + "b&#10;".
	 */
	static String replaceEscapedControlCharacters(String xml)
	{
		Matcher matcher = FILTER_CONTROL_CHARS.matcher(xml);
		StringBuffer replacementStringBuffer = new StringBuffer();
		while (matcher.find())
		{
			int charValue;
			// group(1) holds the digits, with a leading x for the hex form; parseInt accepts
			// leading zeros in both bases.
			if (matcher.group(1).startsWith("x"))
			{
				charValue = Integer.parseInt(matcher.group(1).substring(1), 16); // hexadecimal
			} else
			{
				charValue = Integer.parseInt(matcher.group(1)); // decimal
			}
			// don't remove line breaks or tab characters
			if (charValue != 9 && charValue != 10 && charValue != 13)
			{
				matcher.appendReplacement(replacementStringBuffer, REPLACEMENT_CHARACTER);
			}
		}
		matcher.appendTail(replacementStringBuffer);
		return replacementStringBuffer.toString();
	}

	/**
	 * Marker text that filterEMPTY turns into an empty string, compared ignoring case and
	 * surrounding whitespace.
	 */
	public static String EMPTY = "{EMPTY}";
	public static final String RESOURCES_PROTOCOL_QUALIFIER = "res://"; //$NON-NLS-1$

	/**
	 * Example: null, "{EMPTY}" and " {empty} " all become "", while "x" is returned unchanged.
	 */
	public static String filterEMPTY(String value)
	{
		String result = value;
		if (value == null || EMPTY.equalsIgnoreCase(value.trim()))
		{
			result = ""; //$NON-NLS-1$
		}
		return result;
	}

	public static Properties retrieveSAPProperties(String url, ClassLoader loader, String streamHandlerClass) throws Exception
	{
		Properties sapSettings = new Properties();
		String propertiesUrl = url;
		if (propertiesUrl != null && !propertiesUrl.trim().equals("")) //$NON-NLS-1$
		{
			try (InputStream propertiesStream = getStreamForUrl(propertiesUrl, loader);)
			{
			if (propertiesStream != null)
				{
					try (InputStream wrappedPropertiesStream = wrapStream(propertiesStream, streamHandlerClass);)
					{
						sapSettings.load(wrappedPropertiesStream);
					}
				}
			}
		}
		return sapSettings;
	}

	public static InputStream getStreamForUrl(String url, ClassLoader loader) throws Exception
	{
		InputStream stream = null;
		if (url != null && !url.trim().equals("")) //$NON-NLS-1$
		{
			String resUrl = url.trim();
			if (resUrl.startsWith(RESOURCES_PROTOCOL_QUALIFIER)) // resources
			{
				stream = loader.getResourceAsStream(resUrl.substring(RESOURCES_PROTOCOL_QUALIFIER.length()));
			} else
			{
				// Any other string must be a full URL; a malformed one throws
				// MalformedURLException.
				stream = new URL(resUrl).openStream();
			}
		}
		return stream;
	}

	public static InputStream wrapStream(InputStream inStream, String streamHandlerClass)
	{
		InputStream wrapped = inStream;
		// Without a handler class name the stream is returned as it is, unwrapped.
		if (streamHandlerClass != null)
		{
			wrapped = X4ConfigFactory.wrapStreamRequired(inStream, streamHandlerClass);
		}
		return wrapped;
	}
}
