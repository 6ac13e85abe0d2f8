/*
 * executeAction reads the action and key parameters, then acts on engineCTX under that key. Put
 * stores the input. Get and test read the stored object, and remove reads it and then deletes it.
 * Objects that are read pass through handleInputDocContext, which turns them into an X4Document
 * that becomes the result. A status of -1 marks bad parameters, a null input for put, a missing
 * value for get, or an X4DocumentException during get or remove. For test, a missing value or such
 * an exception gives 0. Unknown actions throw UnsupportedOperationException.
 */
package de.lanritro.integration.engine.module.context;

import de.lanritro.integration.engine.X4ModuleImpl;
import de.lanritro.integration.logging.MDC;
import de.lanritro.integration.logging.i18n.ResourceBundle;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.exceptions.iXconException;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentException;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.InputStream;
import java.text.MessageFormat;

import org.dom4j.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores, reads, tests and removes objects in the engine context under a key.
 */
@RequiresLicense(violationReaction = Reaction.Execute)
public class Xcontext extends X4ModuleImpl 
{
	private static final long serialVersionUID = -6044357203320223969L;
	private static final Logger LOGGER=LoggerFactory.getLogger(Xcontext.class);
	private static final ResourceBundle BUNDLE=ResourceBundle.getInstance("de/lanritro/integration/general_bundle");
	private static final String PUT	 = "put";
	private static final String REMOVE= "remove";
	private static final String GET	 = "get";
	private static final String TEST = "test";
	
	private String action;
	private String key;
		
	/**
	 * Checks action before key, so a call missing both logs only the missing action. The values
	 * are cast to String, so a non-string value throws ClassCastException.
	 */
	private boolean parseParameters()
	{
		if(params.containsKey("action"))
		{
			action=(String)params.get("action");
		}
		else
		{
			LOGGER.error(MessageFormat.format(BUNDLE.getString("general_action_missing_parameter"),MDC.getActionLabel(),"action"));
			return false;
		}
		
		if(params.containsKey("key"))
			key=(String)params.get("key");
		else
		{
			LOGGER.error(MessageFormat.format(BUNDLE.getString("general_action_missing_parameter"),MDC.getActionLabel(),"key"));
			return false;
		}
		
		return true;
	}
	
	@Override
    /** Execute action logic 
     *  @see X4Module#executeAction()
     *  */
    public void executeAction()throws iXconException 
	{
		addDynParams();
		// The result is set to the input before any checks, so every early return with status -1
		// or 0 still hands the input on unchanged.
		result=input;
		if(!parseParameters())
		{
			status=-1;
			return;
		}
        
        // A key parameter that is present but null or empty also fails here.
        if((key==null)||("".equals(key)))
        {   status=-1;
        	LOGGER.warn(BUNDLE.getString("xcontext_key_not_specified"));
	        return;        	
        }
        
        // Only put is matched after trimming spaces. The other action names are compared as given,
        // ignoring case.
        if(action.trim().equalsIgnoreCase(PUT))
        {
        	if(input!=null)
        	{	engineCTX.setObject(key, input);
        		status=1;
        	}
            else
            {
            	status=-1;
            	LOGGER.warn(MessageFormat.format(BUNDLE.getString("xcontext_value_not_specified"), key));
            }
            return;
        }
        else if(action.equalsIgnoreCase(REMOVE))
        { 
        	// The stored object is converted before it is removed, so an X4DocumentException
        	// leaves the entry in the context. An absent key gives a null result, the removal
        	// still runs, and the status ends as 0.
        	Object value=null;
        	try
        	{
        		value=engineCTX.getObject(key);
        		result=handleInputDocContext(value);
        	}
        	catch(X4DocumentException ex)
        	{
        		status=-1;
        		return;
        	}
        	engineCTX.removeObject(key);
        }
        else if(action.equalsIgnoreCase(GET))
        {
        	Object value=null;
        	try
        	{
        		value=engineCTX.getObject(key);
        		if(value==null)
        		{
        			LOGGER.warn("Value under key \""+ key+"\" is null.");
        			status=-1;
        			return;
        		}
        		result=handleInputDocContext(value);
        	}
        	catch(X4DocumentException ex)
        	{
        		status=-1;
        		return;
        	}
        }
        else if(action.equalsIgnoreCase(TEST))
        {
        	Object value=null;
        	try
        	{
        		value=engineCTX.getObject(key);
        		// Unlike get, an empty key counts as a normal answer: status 0 means nothing is
        		// stored, not an error.
        		if(value==null)
        		{
        			status=0;
        			return;
        		}
        		result=handleInputDocContext(value);
        	}
        	catch(X4DocumentException ex)
        	{
        		status=0;
        		return;
        	}
        }
        else
        {
        	LOGGER.error(MessageFormat.format(BUNDLE.getString("general_unsupported_operation"),MDC.getActionLabel(),action));
	        throw new UnsupportedOperationException("Operation ["+action+"] is not supported.");
	    }
	    // Reached only by remove, get and test. Status 1 means a converted document was produced,
	    // and 0 means the result is null.
	    if(result!=null)
	        status=1;
	    else
		    status=0;
    }

	@Override
	public void cleanUp()
	{
	}
   /**Helper method for Xcontext purpose */
   protected X4Document handleInputDocContext(Object obj) throws iXconException
  {      
       // An X4Document is returned as is. A dom4j Document keeps its declared XML encoding and is
       // marked text/xml. Strings and streams are built with no encoding or content type given,
       // and any other type raises iXconException.
       if(obj==null)
           return null;
       if(obj instanceof X4Document)
           return (X4Document)obj;
       else if(obj instanceof Document)
        return X4DocumentFactory.createX4Document((Document)obj,((Document)obj).getXMLEncoding(),"text/xml");
       else if(obj instanceof String)
       {
           return X4DocumentFactory.createX4Document((String)obj,null,null);
       }
       else if(obj instanceof InputStream)
       {   
    	   return X4DocumentFactory.createX4Document((InputStream)obj,null,null);
       }
       else
        throw new iXconException("Can not handle the input as XML document.");
   }
}
