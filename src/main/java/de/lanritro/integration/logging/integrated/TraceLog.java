/*
 * A singleton that decides for each executed action whether to write a trace line, and formats it.
 * Settings hold the exact names, the patterns and the result flag. settings() loads them lazily
 * with double-checked locking on a volatile field, and reloadTraceLogSettings replaces them as a
 * whole. log takes one snapshot of the settings per call, so a concurrent reload never mixes old
 * and new values within one line.
 */
package de.lanritro.integration.logging.integrated;

import de.lanritro.Copyright;
import de.lanritro.integration.logging.integrated.filter.WildcardEventFilter;
import de.lanritro.integration.logging.integrated.tech.ProcessBasicInfo;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.x4.server.project.repository.ServerConfiguration;
import de.lanritro.x4.server.project.repository.internal.beans.RepositoryRelativeFilePath;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes one line per executed action of the traced processes to the slf4j logger
 * "x4.log.trace" (level INFO). Which processes are traced is read from x4db:/0/tracelog.xml on
 * first use and again on reloadTraceLogSettings (X4Management MBean). Example:
 *
 * <pre>
 * &lt;TraceLog result="true"&gt;
 *   &lt;Includes&gt;
 *     &lt;Include&gt;1/Orders/content/*&lt;/Include&gt;
 *     &lt;Include&gt;2/Billing/content/Invoice.wrf&lt;/Include&gt;
 *   &lt;/Includes&gt;
 * &lt;/TraceLog&gt;
 * </pre>
 *
 * An Include names a process as "user/path" and may contain * wildcards; an action is traced when
 * the process it runs in matches. result="true" appends the action's result document. Without the
 * file nothing is traced.
 */
@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public class TraceLog {

	private static final Logger LOGGER = LoggerFactory.getLogger(TraceLog.class);
	/**
	 * A named logger kept apart from the class logger, so trace output can be routed and switched
	 * on through its own level.
	 */
	private static final Logger TRACE = LoggerFactory.getLogger("x4.log.trace");

	static final String CONFIG_FILE = "tracelog.xml";

	private static final TraceLog INSTANCE = new TraceLog();

	/** The traced processes; read on first use. */
	private static final class Settings {
		/**
		 * Used when the file is missing or unreadable: both lists are empty, so traces() is false
		 * for every process.
		 */
		static final Settings NONE = new Settings(new ArrayList<>(), new ArrayList<>(), false);

		final List<String> wildcards;
		final List<String> names;
		final boolean withResult;

		Settings(List<String> wildcards, List<String> names, boolean withResult) {
			this.wildcards = wildcards;
			this.names = names;
			this.withResult = withResult;
		}

		boolean traces(String process) {
			// Plain names must match exactly; each pattern goes through String.matches, i.e. it is
			// a regular expression matched against the whole process string.
			return names.contains(process) || wildcards.stream().anyMatch(process::matches);
		}
	}

	/**
	 * Volatile so that a value written by reload or by first load is seen by all threads without
	 * locking.
	 */
	private volatile Settings settings;

	private TraceLog() {
	}

	public static TraceLog getInstance() {
		return INSTANCE;
	}

	/**
	 * @param current the process the action runs in
	 * @param start the start process of the run
	 * @param instanceId the id of the process instance
	 * @param actionId the action
	 * @param status the action's status after its execution
	 * @param result the action's result, may be null
	 */
	public void log(ProcessBasicInfo current, ProcessBasicInfo start, long instanceId, int actionId, int status, X4Document result) {
		// Settings are loaded before the level check, so the first call reads the file even when
		// the trace logger is off.
		Settings s = settings();
		// Example: user 1 and process Orders/content/A.wrf give the key 1/Orders/content/A.wrf,
		// the form the Include entries use.
		String process = current.getUserId() + "/" + current.getProcessName();
		if (!TRACE.isInfoEnabled() || !s.traces(process)) {
			return;
		}
		StringBuilder line = new StringBuilder(256);
		line.append("[InstanceId:").append(instanceId).append("] ");
		line.append("[StartProcess:").append(start.getUserId()).append("/").append(start.getProcessName()).append("] ");
		line.append("[Process:").append(process).append("] ");
		line.append("[ActionId:").append(actionId).append("] ");
		// A sample line: [InstanceId:42] [StartProcess:1/Orders/content/Main.wrf]
		// [Process:1/Orders/content/A.wrf] [ActionId:3] [Status:0].
		line.append("[Status:").append(status).append("]");
		// The result is rendered only when the file enables it and the action produced one; whole
		// documents can make lines very long.
		if (s.withResult && result != null) {
			line.append(" [Result:").append(result.getAsString()).append("]");
		}
		TRACE.info(line.toString());
	}

	/**
	 * Reads x4db:/0/tracelog.xml again.
	 */
	public void reloadTraceLogSettings() {
		// Not synchronized: it overwrites the volatile field, and callers of settings() see either
		// the old or the new object.
		settings = readSettings();
		LOGGER.info("Trace log settings reloaded");
	}

	private Settings settings() {
		Settings s = settings;
		if (s == null) {
			synchronized (this) {
				// Checked again under the lock, so two threads racing on first use read the file
				// only once.
				if (settings == null) {
					settings = readSettings();
				}
				s = settings;
			}
		}
		return s;
	}

	private static Settings readSettings() {
		RepositoryRelativeFilePath path = new RepositoryRelativeFilePath(CONFIG_FILE);
		try {
			if (!ServerConfiguration.INSTANCE.exists(path)) {
				return Settings.NONE;
			}
			Document doc;
			try (InputStream in = ServerConfiguration.INSTANCE.read(path)) {
				doc = DOM4jUtils.readDocument(in);
			}
			Element root = doc.getRootElement();
			List<String> wildcards = new ArrayList<>();
			List<String> names = new ArrayList<>();
			// Every Includes element is read, not just the first, and each Include adds to the two
			// lists passed in.
			for (Element include : root.elements("Includes")) {
				for (Element e : include.elements("Include")) {
					WildcardEventFilter.extractWildcards(e, wildcards, names);
				}
			}
			// A missing result attribute parses as false, so results are left out by default.
			return new Settings(wildcards, names, Boolean.parseBoolean(root.attributeValue("result")));
		} catch (Exception e) {
			LOGGER.error("Could not read trace log settings from x4db:/0/" + CONFIG_FILE, e);
			return Settings.NONE;
		}
	}
}
