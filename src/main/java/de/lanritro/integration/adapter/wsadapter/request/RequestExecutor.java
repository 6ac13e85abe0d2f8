/*
 * Calls one WSDL operation through the WSIF API and returns its output parts by name. invokeMethod
 * loads the WSDL with the given credentials, picks the service, port type and port, and registers
 * the request's type mappings. It then resolves which operation is meant and converts the
 * positional arguments to the input part types that retrieveSignature finds. Finally it runs a
 * request-response call and turns a SOAP fault into a WSAdapterException. Null message names are
 * taken from the only operation with the given name.
 */
package de.lanritro.integration.adapter.wsadapter.request;

import de.lanritro.Copyright;
import de.lanritro.integration.adapter.wsadapter.WSAdapterException;
import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.util.sax.serializationfw.TypeUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.wsdl.Definition;
import javax.wsdl.Input;
import javax.wsdl.Operation;
import javax.wsdl.Output;
import javax.wsdl.Part;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.xml.namespace.QName;

import org.apache.wsif.WSIFMessage;
import org.apache.wsif.WSIFOperation;
import org.apache.wsif.WSIFPort;
import org.apache.wsif.WSIFService;
import org.apache.wsif.WSIFServiceFactory;
import org.apache.wsif.base.WSIFDefaultMessage;
import org.apache.wsif.util.WSIFUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RequestExecutor. This class is only a wrapper around the WSIF API.
 *
 *
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class RequestExecutor {
    /**
	 * Slf4j Logger for this class
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(RequestExecutor.class);

	/**
	 * Invokes a method over the webservice.
	 * 
	 * @param wsdlLocation
	 *            The WSDL Location
	 * @param operationName
	 *            The operation name
	 * @param args
	 *            The arguments
	 * 
	 * @return A Map (String name->Object value) containing the return value.
	 * @throws UnabletoLoadClassException
	 * @throws IOException
	 * @throws WSAdapterException
	 */
	public static HashMap invokeMethod(String login, String pwd,
			                           String wsdlLocation, 
			                           String operationName,
			                           String inputName, 
			                           String outputName,
			                           String portName, 
			                           String protocol, List args,
			                           TypeMappingRepository classes)
			throws UnabletoLoadClassException, IOException, WSAdapterException {
		// The service namespace and name stay null, so WSIFUtils.selectService chooses the service
		// from the definition alone.
		String serviceNS = null;
		String serviceName = null;
		String portTypeNS = null;
		String portTypeName = null;

		Definition def = new WSDLReader().getWSDL(wsdlLocation, login, pwd);
		// Select the service, port type and operation
		//
		Service service = WSIFUtils.selectService(def, serviceNS, serviceName);
		Map portTypes = WSIFUtils.getAllItems(def, "PortType");
		// Assume the portType is defined by its localName
		if (portTypes.size() > 1 && portName != null) {
			for (Iterator i = portTypes.keySet().iterator(); i.hasNext();) {
				QName qn = (QName) i.next();

				if (portName.equals(qn.getLocalPart())) {
					portTypeName = qn.getLocalPart();
					portTypeNS = qn.getNamespaceURI();
					break;
				}
			}
		}
		PortType portType = WSIFUtils.selectPortType(def, portTypeNS, portTypeName);

		WSIFServiceFactory factory = WSIFServiceFactory.newInstance();
		WSIFService dpf = factory.getService(def, service, portType);

		// Register all type mappings with the service
		//
		Iterator<QName> tmit = classes.getTypeMapping().keySet().iterator();
		while (tmit.hasNext()) {
			QName qname = tmit.next();
			Class<?> cl = (Class) classes.getTypeMapping().get(qname);
			dpf.mapType(qname, cl);
		}

		WSIFPort port = null;
		// Without a port name, the service's default port is used.
		if (portName == null) {
			port = dpf.getPort();
		} else {
			port = dpf.getPort(portName);
		}

		// Let's see if we have the input/output defined
		if ((inputName == null) && (outputName == null)) {
			// The message names are filled in here only when neither was given, from the single
			// operation with this name. A second match means the operation is overloaded and must
			// be written as name:input:output. If only one message name was given, this lookup is
			// skipped.
			List operationList = portType.getOperations();
			boolean found = false;
			for (Iterator i = operationList.iterator(); i.hasNext();) {
				Operation op = (Operation) i.next();
				String name = op.getName();
				if (!name.equals(operationName))
					continue;
				if (found) {
					throw new WSAdapterException("Operation '"
							+ operationName
							+ "' is overloaded. Please specify the operation in the form 'operationName:inputMessageName:outputMesssageName' to distinguish it");
				}
				found = true;
				Input opInput = op.getInput();
				inputName = opInput == null ? null : opInput.getName();
				Output opOutput = op.getOutput();
				outputName = opOutput == null ? null : opOutput
						.getName();
			}
		}
		LOGGER.debug("Operation: " + operationName + " input: " + inputName
				+ " output: " + outputName);
		WSIFOperation operation = port.createOperation(operationName,
				inputName, outputName);
		// Credentials go into the operation context as WSIF HTTP user name and password parts, but
		// only when a login is set; the password may then be null.
		if (login != null) {
			WSIFMessage headers = new WSIFDefaultMessage();
			headers.setObjectPart("org.apache.wsif.http.UserName", login);
			headers.setObjectPart("org.apache.wsif.http.Password", pwd);
			operation.setContext(headers);
		}

		WSIFMessage input = operation.createInputMessage();
		WSIFMessage output = operation.createOutputMessage();
		WSIFMessage fault = operation.createFaultMessage();

		// Get the input and output message names and(!) how many parts they may
		// have; if operationName, i.e. method, is overloaded then pick the
		// correct input and output messages

		String[] inNames;
		Class<?>[] inTypes;
		String[] outNames;
		Class<?>[] outTypes;
		List operationList = portType.getOperations();

		// Second scan of the port type's operations. An operation matches by name and by each
		// message name that is not null. For every match, its signatures are read and the
		// arguments are set as input parts.
		boolean found = false;
		// These empty defaults give an empty result map when the operation has no output.
		outNames = new String[0];
		outTypes = new Class[0];
		for (Iterator i = operationList.iterator(); i.hasNext();) {
			Operation op = (Operation) i.next();
			String name = op.getName();

			String opinputName = op.getInput() == null ? null : op.getInput().getName();
			String opoutputName = op.getOutput() == null ? null : op.getOutput().getName();
			if (!name.equals(operationName)
					|| (inputName != null && !inputName.equals(opinputName))
					|| (outputName != null && !outputName.equals(opoutputName)))
				continue;

			Input opInput = op.getInput();
			inNames = new String[0];
			inTypes = new Class[0];
			if (opInput != null) {
				// Parts come in declared order, and retrieveSignature fills arrays sized to that
				// count.
				List parts = opInput.getMessage().getOrderedParts(null);
				int count = parts.size();
				inNames = new String[count];
				inTypes = new Class[count];
				retrieveSignature(parts, inNames, inTypes, classes);
			}

			// Arguments are positional: the nth argument fills the nth input part. There must be
			// no more arguments than parts, and missing trailing arguments leave those parts
			// unset.
			Iterator it = args.iterator();
			int pos = 0;
			while (it.hasNext()) {
				Object arg = it.next();
				Object value = null;
				Class<?> c = inTypes[pos];
				// A simple-typed part expects its argument as a String and converts it with
				// TypeUtils, for example the text 42 for an int part. Any conversion or cast
				// failure is logged and rethrown as WSAdapterException. Other parts, such as
				// deserialized objects, are passed unchanged.
				if (TypeUtils.isSimpleDataType(c)) {
					try {
						value = TypeUtils.getValueforType(c, (String) arg);
					} catch (Exception e) {
						if (arg != null)
							LOGGER.debug(c + "::" + arg.getClass());
						LogHelper.generalError(e);
						throw new WSAdapterException(e);
					}
				} else {
					value = arg;
				}
				input.setObjectPart(inNames[pos], value);
				pos++;
			}

			Output opOutput = op.getOutput();
			if (opOutput != null) {
				List parts = opOutput.getMessage().getOrderedParts(null);
				int count = parts.size();
				outNames = new String[count];
				outTypes = new Class[count];
				// If several operations match, the last one read sets the output names used for
				// the result.
				retrieveSignature(parts, outNames, outTypes, classes);
			}
			found = true;
		}

		// Fails before any call is sent when no operation matched the name and the given message
		// names.
		if (!found) {
			throw new WSAdapterException("no operation " + operationName
					+ " was found in port type " + portType.getQName());
		}

		// Execute the operation
		operation.executeRequestResponseOperation(input, output, fault);

		// Check the output message parts from the operation

		HashMap map = new HashMap();
		// The SOAP fault is read from the fault message; if reading the part throws, faultObject
		// stays null and the call is treated as a success.
		Object faultObject = null;
		try {
			faultObject = fault
					.getObjectPart("org.apache.wsif.soap.fault.object");
		} catch (Exception e) {
		}
		// A fault's text becomes a WSAdapterException, which is logged and then rethrown.
		try {
			if (faultObject != null) {
				throw new WSAdapterException(faultObject.toString());
			}
		} catch (WSAdapterException e) {
			LogHelper.generalError(e);
			throw e;
		}

		// Keys are output part names and values are the matching output parts; for example, a
		// single part named return gives a map with one entry under return.
		for (int pos = 0; pos < outNames.length; pos++) {
			String name = outNames[pos];
			map.put(name, output.getObjectPart(name));
		}
		// Output and return the result.
		return map;
	}

	/**
	 *
	 * @param parts
	 * @param names
	 * @param types
	 * @throws UnabletoLoadClassException
	 * @throws WSAdapterException
	 */
	private static void retrieveSignature(List<Part> parts, String[] names,
			Class<?>[] types, TypeMappingRepository classes)
			throws UnabletoLoadClassException, WSAdapterException {
		// Fills names and types from the parts, using the type name first and the element name as
		// a fallback. A part with neither fails, and classes.getType turns the QName into a class.
		for (int i = 0; i < names.length; i++) {
			Part part = parts.get(i);
			names[i] = part.getName();
			javax.xml.namespace.QName partType = part.getTypeName();

			if (partType == null) {
				partType = part.getElementName();
			}

			if (partType == null) {
				throw new WSAdapterException("part " + names[i]
						+ " must have type name declared");
			}

			types[i] = classes.getType(partType);
		}
	}
}
