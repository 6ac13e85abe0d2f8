/*
 * Receives JTAPI call events for one observed address and turns each connection event into an
 * asynchronous workflow start. Each event yields a caller and callee name, and its string form is
 * the key for the event configuration. When the configuration names a process, the caller and
 * callee are packed into a small XML document and sent to the workflow server. Every failure is
 * logged and swallowed, so one bad event never stops the observer or the remaining events.
 */
package de.lanritro.integration.starter.tapi;

import de.lanritro.integration.server.iXserv;
import de.lanritro.integration.util.dom4j.DOM4jUtils;

import javax.telephony.callcontrol.CallControlCallObserver;
import javax.telephony.callcontrol.events.CallCtlConnEv;
import javax.telephony.events.CallEv;
import javax.telephony.events.ConnEv;

import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyCallObserver implements CallControlCallObserver {

	private final static Logger LOGGER = LoggerFactory.getLogger(MyCallObserver.class);
	private String device;
	private TapiConfig tapiConfig;

	public MyCallObserver(String device, TapiConfig config) {
		this.device = device;
		this.tapiConfig = config;
	}

	/**
	 * Looks up the process and user for eventType, builds the input document and starts the
	 * workflow. Nothing happens beyond an info log when no process is configured.
	 */
	private void startProcess(String eventType, String caller, String callee) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Search process for event: " + eventType);
		}
		try {
			String processName = tapiConfig.getEvents().getProcessName(eventType);
			String userID 	   = tapiConfig.getEvents().getUserId(eventType);
			// A process name made only of whitespace counts as not configured.
			if (processName != null && processName.trim().length() > 0) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Received event: " + eventType
							+ " - found process: " + processName);
				}
				Document doc = null;
				try {
					// The input document has the shape X4TAPI/conn with caller and callee
					// attributes.
					doc = DOM4jUtils.createDocumentWithRootElement("X4TAPI");
					Element el = doc.getRootElement().addElement("conn");
					el.addAttribute("caller", caller);
					el.addAttribute("callee", callee);
				} catch (Exception e) {
					LOGGER.error("Error creating input document for process", e);
				}

				// doc stays null only when building it failed, so the workflow is skipped after
				// the error has been logged.
				if (doc != null) {
					try  {

						// Starts the workflow without waiting for a result.
						iXserv.INSTANCE.startWorkflow(userID, processName, null, doc.asXML());
					} catch (Exception e) {
						LOGGER.error("Error calling X4 async", e);
					}
				}
			} else {
				if (LOGGER.isInfoEnabled()) {
					LOGGER.info("Received event: " + eventType
							+ " - no associated process in config.");
				}
			}
		} catch (Exception e) {
			LOGGER.error("Error in startProcess: ", e);
		}
	}

	/*******************************************************************************
	 * CallControlCallObserver methods
	 *******************************************************************************/
	public synchronized void callChangedEvent(CallEv[] eventList) {
		// Each event has its own try block, so an exception in one event does not drop the events
		// after it in the same batch.
		for (CallEv ev : eventList) {
			try {
				if (ev instanceof ConnEv) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug(ev.toString() + " received");
					}
					// Call-control connection events carry both parties directly, and a process is
					// started only when the calling and called addresses and their names are all
					// present.
					if (ev instanceof CallCtlConnEv) {
						if (((CallCtlConnEv) ev).getCallingAddress() != null
								&& ((CallCtlConnEv) ev).getCallingAddress()
										.getName() != null
								&& ((CallCtlConnEv) ev).getCalledAddress() != null
								&& ((CallCtlConnEv) ev).getCalledAddress()
										.getName() != null) {
							// ev.toString() is the lookup key, so event names in the configuration
							// have to match that text exactly.
							startProcess(ev.toString(), ((CallCtlConnEv) ev).getCallingAddress()
										.getName(), ((CallCtlConnEv) ev).getCalledAddress()
										.getName());
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug("callee: "
										+ ((CallCtlConnEv) ev).getCalledAddress()
												.getName()
										+ " caller: "
										+ ((CallCtlConnEv) ev).getCallingAddress()
												.getName());
							}
						}
					} else {
						// For a plain connection event the connection's address is the remote
						// party. When it equals the observed device it is ignored; otherwise it
						// becomes the caller and this observer's device becomes the callee.
						if (((ConnEv) ev).getConnection() != null
								&& ((ConnEv) ev).getConnection().getAddress() != null
								&& ((ConnEv) ev).getConnection().getAddress()
										.getName() != null
										&& !((ConnEv) ev).getConnection()
										.getAddress().getName().equals(device)) {
							startProcess(ev.toString(), ((ConnEv) ev).getConnection().getAddress().getName(), device);
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug("callee: "
										+ device
										+ " caller: "
										+ ((ConnEv) ev).getConnection().getAddress()
												.getName());
							}
						}
					}
				} else {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Unsupported event: " + ev.getClass().getName());
					}
				}
			} catch (Exception e) {
				LOGGER.error("Error in callChangedEvent: ", e);
			}
		}
	}
}
