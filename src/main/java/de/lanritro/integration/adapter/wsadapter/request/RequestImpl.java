/*
 * Holds one request's settings, arguments and type mappings as InputHandler reads them. On
 * execute, it splits the operation name for overloaded methods and calls
 * RequestExecutor.invokeMethod with no port name and the protocol soap. Arguments keep the order
 * they were added in, which must match the order of the operation's input parts.
 */
package de.lanritro.integration.adapter.wsadapter.request;

import de.lanritro.Copyright;
import de.lanritro.integration.adapter.wsadapter.WSAdapterException;
import de.lanritro.integration.adapter.wsadapter.input.Constants;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.wsdl.WSDLException;

import org.apache.commons.httpclient.HttpException;
import org.apache.wsif.WSIFException;

/**
 * RequestImpl.
 * 
 * 
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class RequestImpl implements Request {

	/**
	 * Creates a request with the given ID.
	 * 
	 */
	public RequestImpl(String id) {
		// The ID is not checked; it later names this request's element in the output.
		this.id = id;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.lanritro.integration.adapter.wsadapter.request.Request#setWSDL(java.lang.String)
	 */
	public void setWSDL(String wsdlURI) {
		// InputHandler passes the wsdl attribute unchecked, so a request element without one fails
		// here with NullPointerException while the document is parsed.
		if (wsdlURI == null) {
			throw new NullPointerException("wsdlURI is null.");
		}
		this.wsdlURI = wsdlURI;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.lanritro.integration.adapter.wsadapter.request.Request#setOperationName(java.lang.String)
	 */
	public void setOperationName(String operationName) {
		// The same rule applies to the operationName attribute. Its value may include message
		// names, for example getX:inA:outA, which execute splits later.
		if (operationName == null) {
			throw new NullPointerException("operationName is null.");
		}
		this.operationName = operationName;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.lanritro.integration.adapter.wsadapter.request.Request#addArgument(java.lang.Object)
	 */
	public void addArgument(Object arg) {
		// Null and duplicate values are kept as they are; each one fills the next input part.
		arguments.add(arg);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.lanritro.integration.adapter.wsadapter.request.Request#getId()
	 */
	public String getId() {
		return this.id;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.lanritro.integration.adapter.wsadapter.request.Request#execute()
	 */
	public Map execute() throws WSIFException, WSDLException,
			UnabletoLoadClassException, HttpException, IOException,
			WSAdapterException {
		// With no escape character set, a colon separates the method and message names.
		OverloadedMethodSupport methodnameparser = new OverloadedMethodSupport(
				this.operationName, this.escapeChar);
		return RequestExecutor.invokeMethod(this.login, this.pwd, wsdlURI,
				methodnameparser.getMethodName(), methodnameparser
						.getInputMsg(), methodnameparser.getOutputMsg(), null,
				"soap", arguments, classes);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.lanritro.integration.adapter.wsadapter.request.Request#setTypeMapping(java.lang.String,
	 *      java.lang.String, java.lang.String, java.lang.String)
	 */
	public void setTypeMapping(String ns, String element, String className,
			String collectionType) throws ClassNotFoundException {
		// A collection value of array, in any case, registers the array class of the named class;
		// for example, java.lang.String gives String[]. Any other or missing value registers the
		// class itself. Class.forName throws ClassNotFoundException for an unknown name, which
		// InputHandler wraps in a SAXException.
		if( (collectionType != null) && collectionType.equalsIgnoreCase(Constants.ARRAY) ) {
			// is array
			classes.addType(ns, element, Array.newInstance(Class.forName(className), 0).getClass());
		} else {
			// is single object
			classes.addType(ns, element, Class.forName(className));
		}
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public void setEscapeChar(String escapeChar) {
		this.escapeChar = escapeChar;
	}

	/** The ID */
	private final String id;

	/** The WSDL URI */
	private String wsdlURI;

	/** The operation name */
	private String operationName;

	/** The arguments */
	private final List arguments = new Vector();

	/** The login name */
	private String login;

	/** The password */
	private String pwd;

	/** The type mapping repository */
	private final TypeMappingRepository classes = new TypeMappingRepository();

	/** The escape char in case of overloaded methods */
	private String escapeChar;
}
