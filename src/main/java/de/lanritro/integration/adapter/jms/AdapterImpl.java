/*
 * Adapts JMS queues and topics to the adapter interface. connect must run first: it stores the
 * parameters, validates them, builds a JNDI context and a JMS context, and starts that context.
 * send, receive and browse then use the stored context and parameters, choosing queue or topic
 * calls by the context's approach. These three report failures by setting status -1 and returning
 * an error document instead of throwing. commit and rollback end a transacted session and then
 * clean up, while disconnect cleans up only non-transacted sessions.
 */
package de.lanritro.integration.adapter.jms;

import de.lanritro.integration.adapter.jms.fw.Approach;
import de.lanritro.integration.adapter.jms.fw.Context;
import de.lanritro.integration.adapter.jms.fw.ContextException;
import de.lanritro.integration.adapter.jms.fw.JMSFacade;
import de.lanritro.integration.adapter.jms.fw.JMSUtilException;
import de.lanritro.integration.adapter.util.common.Action;
import de.lanritro.integration.adapter.util.common.Adapter;
import de.lanritro.integration.adapter.util.common.AdapterException;
import de.lanritro.integration.adapter.util.common.StatusHolder;
import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.logging.i18n.ResourceBundle;
import de.lanritro.integration.util.PropertyParser;
import de.lanritro.integration.util.XML10Support;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JMS adapter; whether messages are sent to and received from a queue or a
 * topic is read from the parameters.
 * 
 */
public class AdapterImpl implements Adapter, Serializable {

	private static final long serialVersionUID = 1735427529719553050L;

	private static final Logger LOGGER = LoggerFactory
			.getLogger(AdapterImpl.class);

	private static final ResourceBundle BUNDLE = ResourceBundle
			.getInstance("de/lanritro/integration/general_bundle");

	/**
	 * Transient, so after deserialization it is null until connect runs again.
	 */
	private transient Context jctx = null;

	/**
	 * Set by connect and read by every later operation, including disconnect.
	 */
	private Map<String, Object> params = null;

	public static final String MODULE_NAME = "iXroute[iXrouteJMSqueue]";

	/**
	 * the approach to communicate with (topic or queue), the factory and other
	 * JMS specific construction parameters are encoded in the parameters.
	 * <p>
	 * If a fatal error occurs here, the corresponding exception is thrown.
	 * </p>
	 * 
	 * 
	 * @param approach
	 *            action approach
	 * @param action
	 *            adapter action
	 * @param params
	 *            parameters
	 * @param nctx
	 *            naming context
	 * @throws NamingException
	 * @throws JMSException
	 * @throws JMSUtilException
	 * 
	 */
	private static Context getJMSContext(Approach approach, Action action,
			Map<String, Object> params, javax.naming.Context nctx)
			throws JMSException, NamingException, JMSUtilException {
		String conn_fac = (String) params.get("connection_factory");
		String obj = (String) params.get("object_name");
		String sub = (String) params.get("subscription_name");
		String clientId = (String) params.get("ClientID");
		String filter = (String) params.get("filter");
		// The transacted flag and the acknowledge mode are handed to the facade together with the
		// connection, destination, subscription and credential parameters.
		boolean transacted = MessageUtility.getTransacted(params);
		boolean durable = MessageUtility.getDurable(params);

		return JMSFacade.createContext(approach, action, conn_fac, obj, nctx,
				sub, clientId, filter, durable, transacted,
				AcknowledgeModeReader.read(params), (String) params.get("login"),
				(String) params.get("password"));

	}

	@Override
	public void connect(Action action, Map<String, Object> params,
			StatusHolder status) throws AdapterException {
		// Stored before validation, so later calls see these parameters even if connect then
		// fails.
		this.params = params;

		try {
			ParameterValidator.check(action, params);
			javax.naming.Context nctx = createInitialContext(params);
			jctx = getJMSContext(MessageUtility.getApproach(params), action, params, nctx);

			// Any exception from validation through start is logged, sets status -1 and is
			// rethrown wrapped in AdapterException.
			jctx.start();

		} catch (Exception e) {
			LogHelper.generalError(e);
			status.setStatus(-1);
			throw new AdapterException(e);
		}
	}

	private javax.naming.Context createInitialContext(Map<String, Object> params)
			throws NamingException {

		String jndiProperties = (String) params.get("JNDIProperties");

		// A missing or blank value uses the default InitialContext environment; otherwise the
		// property string is parsed into the environment table.
		if(jndiProperties == null || jndiProperties.trim().length() == 0){
			return new InitialContext();
		}else{
			Hashtable<String, String> properties = PropertyParser.parse(jndiProperties);
			return new InitialContext(properties);
		}
	}

	@Override
	public X4Document send(X4Document doc, StatusHolder status) {
		try {
			// By default the whole document becomes one message with headers taken from the
			// parameters; with headers_from_XML true the document is split into several messages,
			// each carrying its own headers.
			if (!InputFormat.getHeadersFromXMLFlag(params)) {
				Map<String, String> ht = MessageUtility.getHeaders(params);

				Message msg = MessageUtility.getMessage(jctx, params, ht, doc);
				send(jctx, params, msg);
				// The result is an ids root with one id child per sent message; the ID is read
				// only after sending because the JMS provider assigns it on send, and a null ID
				// leaves an empty id element.
				Document resultDoc = DOM4jUtils.createDocumentWithRootElement("ids");
				Element idElement = resultDoc.getRootElement().addElement("id");
				String messageId = msg.getJMSMessageID();
				if (messageId != null) {
					// The ID text is filtered so that it holds only characters valid in XML 1.0.
					idElement.addText(XML10Support
							.filterToValidXmlString(messageId));
				}
				return X4DocumentFactory.createX4Document(resultDoc);
			} else {
				Collection<Message> coll = InputFormatInterpreter
						.interpretInputXML(jctx, params, doc);
				Document resultDoc = DOM4jUtils.createDocumentWithRootElement("ids");
				Element rootElement = resultDoc.getRootElement();
				// Messages are sent in document order; if one fails, the error document is
				// returned even though earlier messages have already been sent.
				for (Message msg : coll) {
					send(jctx, params, msg);

					Element idElement = rootElement.addElement("id");
					String messageId = msg.getJMSMessageID();
					if (messageId != null) {
						idElement.addText(XML10Support
								.filterToValidXmlString(messageId));
					}
				}
				return X4DocumentFactory.createX4Document(resultDoc);
			}
		} catch (Exception e) {
			LogHelper.generalError(e);
			status.setStatus(-1);
			return X4DocumentFactory.createX4Document(e);
		}
	}

	@Override
	public X4Document receive(StatusHolder status) {
		try {
			Message msg = null;

			// If the approach is neither QUEUE nor TOPIC, msg stays null.
			if (jctx.getApproach() == Approach.QUEUE) {
				msg = MessageUtility.receiveMessage(jctx, params);
			}

			if (jctx.getApproach() == Approach.TOPIC) {
				msg = MessageUtility.getSubMessage(jctx, params);
			}

			X4Document createdDoc;

			// A trimmed toXML value of "true" in any case yields the XML form of the message, with
			// an optional base64 body; otherwise the raw bytes are returned with the message's
			// encoding and MIME type.
			if (isToXML((String) params.get("toXML"))) {
				boolean base64 = Boolean.parseBoolean((String) params
						.get("base64"));
				Document doc = MessageUtility.saveMessageAsXML(msg, base64);
				createdDoc = X4DocumentFactory.createX4Document(doc);
			}else {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				MessageUtility.saveMessage(msg, baos);
				createdDoc = X4DocumentFactory.createX4Document(baos
						.toByteArray(), MessageUtility.getMessageEncoding(msg),
						MessageUtility.getMessageMimeType(msg));
			}

			// acknowledge if client acknowledge
			if (AcknowledgeModeReader.isClientAck(params) && msg != null) {
				// Acknowledgement happens only after the document is built, so a conversion
				// failure leaves the message unacknowledged.
				msg.acknowledge();
			}

			// return the resulting document

			return createdDoc;
		} catch (TimeoutExceededException toex) {
            // A timeout sets status 0 rather than -1, which separates "no message arrived" from an
            // error.
            LOGGER.warn(BUNDLE.getString("xroute_jms_timeout"));
			status.setStatus(0);
		} catch (Exception e) {
			LogHelper.generalError(e);
			status.setStatus(-1);
			return X4DocumentFactory.createX4Document(e);
		}
		// Reached only after a timeout, so the caller gets null.
		return null;
	}

	@Override
	public X4Document browse(StatusHolder status){
		try{
			Enumeration<Message> msgs = MessageUtility.browseMessages(jctx, params);
			
			X4Document createdDoc;
			
			// With toXML every browsed message is rendered as XML; otherwise only a document
			// counting the messages is returned.
			if(isToXML((String)params.get("toXML"))){
				Document doc = MessageUtility.saveMessagesAsXML(msgs);
				createdDoc = X4DocumentFactory.createX4Document(doc);
			}else{
				Document doc = MessageUtility.countMessages(msgs);
				createdDoc = X4DocumentFactory.createX4Document(doc);
			}
	
			return createdDoc;
		} catch (TimeoutExceededException toex) {
            LOGGER.warn(BUNDLE.getString("xroute_jms_timeout"));
			status.setStatus(0);
			return null;
		}catch (Exception e) {
			LogHelper.generalError(e);
			status.setStatus(-1);
			return X4DocumentFactory.createX4Document(e);
		}
	}	
	
	@Override
	public void disconnect() {
		try {
			// Transacted sessions are skipped here because commit or rollback cleans them up;
			// exceptions during cleanup are ignored.
			if (!MessageUtility.getTransacted(params)) {
				jctx.cleanup();
			}
		} catch (Exception e) {
		}
	}

	public void commit() throws AdapterException {
		try {
			jctx.getSession().commit();
		} catch (Exception e) {
			throw new AdapterException(e);
		} finally {
			// Runs whether the commit succeeds or throws, so the context is released in both
			// cases.
			cleanupContext();
		}
	}

	public void rollback() throws AdapterException {
		try {
			jctx.getSession().rollback();
		} catch (Exception e) {
			throw new AdapterException(e);
		} finally {
			// Runs whether the rollback succeeds or throws, so the context is released in both
			// cases.
			cleanupContext();
		}
	}

	/**
	 * Cleanup errors are swallowed so they do not replace an exception thrown by commit or
	 * rollback.
	 */
	private void cleanupContext() {
		try {
			jctx.cleanup();
		} catch (Exception e) {
		}
	}

	private static boolean isToXML(String s) {
		// Null gives false; for example " TRUE " trims to "TRUE", which parseBoolean accepts as
		// true.
		return s != null && Boolean.parseBoolean(s.trim());
	}

	private void send(Context jctx, Map<String, Object> params, Message msg)
			throws JMSException, ContextException {
		// Queues use send and topics use publish; any other approach sends nothing.
		if(jctx.getApproach() == Approach.QUEUE){
			MessageUtility.sendMessage(jctx, params, msg);
		}

		if(jctx.getApproach() == Approach.TOPIC){
			MessageUtility.publishMessage(jctx, params, msg);
		}
	}
}
