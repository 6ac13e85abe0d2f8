package de.lanritro.integration.adapter.wsadapter.request;

import de.lanritro.Copyright;
import de.lanritro.integration.adapter.wsadapter.WSAdapterException;

import java.io.IOException;
import java.util.Map;

import javax.wsdl.WSDLException;

import org.apache.commons.httpclient.HttpException;
import org.apache.wsif.WSIFException;

/**
 * Interface for a single request.
 *
 *
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public interface Request {

	/**
	 * Sets the WSDL URI.
	 *
	 * @param wsdlURI the WSDL URI.
	 */
	public void setWSDL(String wsdlURI);
	
	/**
	 * Set the operation name.
	 *
	 * @param operationName The operation name.
	 */
	public void setOperationName(String operationName);
	
	/**
	 * Adds an argument.
	 *
	 * @param arg The argument value.
	 */
	public void addArgument(Object arg);
	
	/**
	 * Retrieve the ID
	 *
	 * @return the id.
	 */
	public String getId();

	/**
	 * Execute a request.
	 * 
	 * @return A Map with keys containing the names and values containing the
	 * return values.
	 * 
	 * @throws WSIFException
	 * @throws WSAdapterException
	 * @throws WSDLException
	 * @throws UnabletoLoadClassException
	 * @throws HttpException
	 * @throws IOException
	 */
	public Map execute() throws WSIFException, WSAdapterException,
			WSDLException, UnabletoLoadClassException, HttpException,
			IOException;
	
	/** Register a type map
	 * 
	 * @param ns
	 * @param element
	 * @param className
	 * @param collectionType
	 * @throws ClassNotFoundException 
	 */
	public void setTypeMapping(String ns, String element, String className,
							   String collectionType) throws ClassNotFoundException;

	/**
	 * Set login name
	 *
	 * @param login The login name.
	 */
	public void setLogin(String login);
	
	/**
	 * Set Password
	 *
	 * @param pwd The password.
	 */
	public void setPwd(String pwd);
	
	/**
	 * Set the escape char for overloaded methods.
	 *
	 * @param escChar The escape char.
	 */
	public void setEscapeChar(String escChar);

}
