package de.lanritro.integration.engine.debug.impl;

import de.lanritro.Copyright;
import de.lanritro.integration.logging.i18n.ResourceBundle;

import java.util.List;
import java.util.Vector;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;

/**
 * The log listener for catching debugging messages
 *
 */
@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public class LogListener extends AppenderSkeleton {
	private static String startDebug;
	private static String endDebug;

	static {
		final ResourceBundle bundle = ResourceBundle.getInstance("de/lanritro/integration/general_bundle");
		startDebug = bundle.getString("ixengine_start_debug");
		endDebug = bundle.getString("ixengine_end_debug");
		// The {0} placeholder becomes .* so the end message matches any value there; other regex
		// characters in the bundle text still act as regex.
		endDebug = endDebug.replaceAll("\\{0\\}", ".*");
	}

	private List<LoggingEvent> messages = new Vector<LoggingEvent>();
	private final Thread thread;
	private final String processFileName;
	private StringBuffer traceMessages;

	/**
	 * Creates a listener for the given thread
	 * 
	 * @param thread
	 *            the thread
	 * @param processFileName
	 *            the process file name
	 */
	public LogListener(Thread thread, String processFileName) {
		this.thread = thread;
		this.processFileName = processFileName;
		this.traceMessages = new StringBuffer();
	}

	@Override
	protected void append(LoggingEvent ev) {
		// The appender receives events from every thread; only events logged on the observed
		// thread are kept.
		if (!thread.equals(Thread.currentThread()))
			return;
		// ERROR and above are collected as messages; lower levels only feed the trace, and only
		// through the start and end markers.
		if (ev.getLevel().isGreaterOrEqual(Level.ERROR)) {
			if (thread.getName().equals(ev.getThreadName()))
				messages.add(ev);
		} else {
			// The start marker must match the message exactly, whereas the end marker is a regex
			// that has to match the whole message.
			if (startDebug.equals(ev.getMessage())) {
				traceMessages.append("Started process " + processFileName);
				traceMessages.append("\n");
			} else {
				if (ev.getMessage().toString().matches(endDebug)) {
					traceMessages.append("Process " + processFileName + " finished.");
					traceMessages.append("\n");
				}
			}
		}
	}

	@Override
	public void close() {
	}

	/**
	 * Returns trace messages as a string
	 * 
	 * @return the trace messages as a string
	 */
	public String getTraceMessages() {
		// Returns the trace recorded since the last call and then resets it; returns null when
		// nothing was recorded.
		String s = traceMessages.toString().trim();
		if (s.length() == 0)
			s = null;
		this.traceMessages = new StringBuffer();
		return s;
	}

	/**
	 * Returns the log messages as a string
	 * 
	 * @return the log messages as a string
	 */
	public String getMessagesAsString() {
		StringBuilder sb = new StringBuilder();
		for (LoggingEvent ev : messages) {
			sb.append(ev.getMessage());
			sb.append("\n");
		}
		String s = sb.toString().trim();
		if (s.length() > 0)
			return s;
		return null;
	}

	/**
	 * Getter of the log messages
	 * 
	 * @return the log messages
	 */
	public List<LoggingEvent> getMessages() {
		return messages;
	}

	/**
	 * Setter of log messages
	 * 
	 * @param messages
	 *            the log messages to store
	 */
	public void setMessages(List<LoggingEvent> messages) {
		this.messages = messages;
	}

	@Override
	public boolean requiresLayout() {
		return false;
	}
}
