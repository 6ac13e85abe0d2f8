/*
 * Static helpers that build and read XML command documents with dom4j. prepareCommand produces a
 * Command root with module, class, method, user and session attributes and empty Input and Output
 * children. parameter reads a named child of Input, while output and addCommandParameters append
 * children, filtering their text through XML10Support first. The prepare methods log any parsing
 * failure and return null.
 */
package de.lanritro.integration.util.ixcommon;

import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.util.X4XMLReaderFactory;
import de.lanritro.integration.util.XML10Support;
import de.lanritro.integration.util.dom4j.DOM4jUtils;

import java.io.File;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class iXcommon{

	private static final String C_STR_PARAMETERS = "<Params></Params>";
    private static final String C_STR_COMMAND = "<Command ";
    private static final String C_STR_MODULE = "module ";
    private static final String C_STR_CLASS = "class ";
    private static final String C_STR_METHOD = "method ";
    private static final String C_STR_USER_ID = "userID ";
    private static final String C_STR_SESSION_ID = "sessionID ";
    private static final String C_STR_END = ">";
    private static final String C_STR_INPUT = "<Input/>";
    private static final String C_STR_OUTPUT = "<Output/>";
    private static final String C_STR_COMMAND_END = "</Command>";
	
	private iXcommon() 
	{ 
		//prevent instantiation of this class
	}


	/**
	 * Returns the text of the first Input child with the given name, or null when there is none.
	 * The root must have an Input child.
	 */
	public static final String parameter(Document command, String name)
	{
		Element param = command.getRootElement().element("Input").element(name);
		if (param != null)
			return param.getText();
		return null;
	}
	public static final void output(Document command, String elementName, String elementValue)
	{
		command.getRootElement().element("Output").addElement(elementName).setText(XML10Support.filterToValidXmlString(elementValue));
	}
	
	/**
	 * Reads the list as name, value pairs: for example, [a, 1, b, null] adds an element a with
	 * text 1 and an element b with empty text. A trailing name without a value, as in [a, 1, b],
	 * is skipped, and an empty list adds nothing. The node must be an Element.
	 */
	public static final void addCommandParameters(Node oXMLCmdInputNode, List<String> colParam)
	{
		for (int index = 0; index < colParam.size()-1; index = index + 2)
		{
			String vntPar = colParam.get(index);
			Element oXmlElement = ((Element)oXMLCmdInputNode).addElement(vntPar);
			if (colParam.get(index+1) != null)
				oXmlElement.setText(XML10Support.filterToValidXmlString(colParam.get(index+1)));
			else
				oXmlElement.setText("");
		}
	}

	public static final Document prepareCommand(int appID, int moduleID, int methodID, String userID, int sessionID)
	{
		Document XMLCommand = null;
		 try
		 {
	        // With appID 1, moduleID 2, methodID 3, userID u and sessionID 4, the text is <Command
	        // module ='1' class ='2' method ='3' userID ='u' sessionID ='4'
	        // ><Input/><Output/></Command>. A null userID becomes the text null.
	        XMLCommand =
	            parse(C_STR_COMMAND + 
	                  C_STR_MODULE + "='" + appID + "' " +
	                  C_STR_CLASS + "='" + moduleID + "' " +
	                  C_STR_METHOD + "='" + methodID + "' " +
	                  C_STR_USER_ID + "='" + escapeAttribute(userID) + "' " +
	                  C_STR_SESSION_ID + "='" + sessionID + "' " +
	                  C_STR_END +
	                  C_STR_INPUT +
	                  C_STR_OUTPUT +
	                  C_STR_COMMAND_END);
		 }
		 catch (Exception e)
		 {
			 LogHelper.generalError(e);
		 }
		 return XMLCommand;
	}

	// escapes a value for use inside a single-quoted XML attribute
	private static String escapeAttribute(String value)
	{
		if (value == null)
			return null;
		// The ampersand is replaced first, so that the ampersands of the entities added after it
		// are not escaped again.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;").replace("\"", "&quot;");
	}

	public static final Document prepareParams()
	{
		Document XMLCommand = null;
		 try
		 {
	        XMLCommand = parse(C_STR_PARAMETERS);
		 }
		 catch (Exception e)
		 {
			 LogHelper.generalError(e);
		 }
		 return XMLCommand;
	}
	
	/**
	 * parses a string using DOM4jUtils
	 * 
	 * @param string String from which the DOM is to be initialized
	 * @return DOM
	 * @throws Exception
	 */
    public  static Document parse(String string) throws Exception
    {
    	return DOM4jUtils.parseText(string);
    }


    /**
     * parses a file using org.dom4j
     * 
     * @param file File to be parsed, as File object
     * @return DOM
     * @throws Exception
     */
    public Document parse(File file) throws Exception
    {
        SAXReader reader = X4XMLReaderFactory.createSAXReader();
        return reader.read(file);
    }
 
}
