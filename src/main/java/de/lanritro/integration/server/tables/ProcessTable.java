/*
 * Caches a ProcessInfo per process path of the form tenant/workflow, read from the repository
 * through GlobalAccess, and mirrors each entry as a row in the SNMP agent's shared if_table. All
 * loading goes through addInfo: it skips keys already present, parses the repository file or
 * stores a not-in-service placeholder, then adds the SNMP row. removeInfo drops both the entry and
 * its row. reload empties the table and loads every repository process in parallel, and getInfo
 * loads missing entries on first access.
 */
package de.lanritro.integration.server.tables;

import com.google.common.base.Stopwatch;

import de.lanritro.integration.server.exceptions.ProcessInfoNotFoundException;
import de.lanritro.integration.server.services.snmp.SnmpAgent;
import de.lanritro.x4.server.exceptions.RepositoryException;
import de.lanritro.x4.server.project.repository.GlobalAccess;
import de.lanritro.x4.server.project.repository.internal.beans.X4dbRelativeFilePath;
import de.lanritro.x4.server.shared.project.beans.FilePath;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.stream.XMLStreamException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessTable implements Serializable {

	private static final long serialVersionUID = -1192055709458872157L;
	private static final Logger LOGGER = LoggerFactory.getLogger(ProcessTable.class);

	private static final char FILE_SEP = '/';
	/**
	 * Collapses runs of slashes, so toURL("t1/", "/wf") gives "t1/wf" rather than "t1///wf" and
	 * matches the stored key.
	 */
	private static final Pattern multipleslash = Pattern.compile("//+");

	/**
	 * In this hashmap, the key is the process base name (in the form
	 * tenantid/wfname) and the value is the process info.
	 */
	private final Map<String, ProcessInfo> processes = new ConcurrentHashMap<>();
	/**
	 * True only while reload runs; the finally block resets it even if loading throws.
	 */
	private boolean isReloading;

	/**
	 * Clears the table and loads the information of all processes in the
	 * repository.
	 */
	public void reload() {
		isReloading = true;

		try {
			Stopwatch stopwatch = Stopwatch.createStarted();
			LOGGER.info("Initializing process table ...");

			// Each removal also drops the SNMP row, and the ConcurrentHashMap key set allows
			// removal while it is being iterated.
			processes.keySet().forEach(this::removeInfo);
			addInfos(getAllProcesses());

			LOGGER.info("Process table initialized in " + stopwatch.elapsed(TimeUnit.MILLISECONDS) + "ms.");
		} finally {
			isReloading = false;
		}
	}

	public boolean isReloading() {
		return isReloading;
	}

	public int size() {
		return processes.size();
	}

	private List<String> getAllProcesses() {
		return GlobalAccess.INSTANCE.getAllProcesses().stream().map(FilePath::getPath).collect(Collectors.toList());
	}

	public void reloadInfo(String processURL) {
		// The entry is removed first because addInfo returns early for a key that is already
		// present and would not reread the file.
		removeInfo(processURL);
		addInfo(processURL);
	}

	public void addInfo(String processURL) {
		// A key that is already loaded returns here without rereading the file or adding a second
		// SNMP row.
		if (processes.containsKey(processURL)) {
			return;
		}

		X4dbRelativeFilePath currentProcessPath = new X4dbRelativeFilePath(processURL);
		if (GlobalAccess.INSTANCE.exists(currentProcessPath)) {
			try (InputStream is = GlobalAccess.INSTANCE.read(currentProcessPath)) {
				processes.put(processURL, ProcessInfoParser.parse(is));
			} catch (RepositoryException e) {
				// On a read or parse failure no entry is stored, but the SNMP row below is still
				// added and getInfo then returns null.
				LOGGER.error("Can't add process information for process URL: " + processURL + ".", e);
			} catch (IOException | XMLStreamException e) {
				LOGGER.error("Unable to parse process file: " + processURL + ": " + e.getMessage(), e);
			}
		} else {
			// processes without a file are recorded as not in service
			processes.put(processURL, new ProcessInfo(false, 0));
		}

		// The row needs a user part before the first slash: "t1/sub/wf" gives user "t1" and
		// process "sub/wf", while a URL with no slash or a leading slash gets no row.
		int sepPos = processURL.indexOf(FILE_SEP);
		if (sepPos > 0) {
			String userID = processURL.substring(0, sepPos);
			String process = processURL.substring(sepPos + 1);
			SnmpAgent.if_table.addRow(userID, userID, process, "stopped");
		}
	}

	public void addInfo(String userID, String process) {
		addInfo(toURL(userID, process));
	}

	public void addInfos(List<String> processList) {
		// Entries load concurrently, which the ConcurrentHashMap allows, so the order in which
		// SNMP rows are added is not fixed.
		processList.parallelStream().forEach(this::addInfo);
	}

	public ProcessInfo getInfo(String processURL) {
		ProcessInfo info = processes.get(processURL);

		// processes missing from the table are loaded on demand
		if (info == null) {
			addInfo(processURL);
			// Still null when the file could not be read or parsed, so callers must handle null.
			info = processes.get(processURL);
		}

		return info;
	}

	public ProcessInfo getInfo(String userID, String process) throws ProcessInfoNotFoundException {
		return getInfo(toURL(userID, process));
	}

	public Collection<ProcessInfo> getProcesses() {
		// Returns a copy, so changing the result does not change the table.
		return new HashSet<>(processes.values());
	}

	public Collection<String> getProcessNames() {
		// Asks the repository on every call rather than reading the cache, so it also lists
		// processes that are not loaded yet.
		return new HashSet<>(getAllProcesses());
	}

	public void removeInfo(String processURL) {
		processes.remove(processURL);
		int sepPos = processURL.indexOf(FILE_SEP);
		if (sepPos > 0) {
			String userID = processURL.substring(0, sepPos);
			String process = processURL.substring(sepPos + 1);
			SnmpAgent.if_table.removeRow(userID, process);
		}
	}

	public void removeInfo(String userID, String process) {
		removeInfo(toURL(userID, process));
	}

	private void removeInfos(List<String> processList) {
		for (String process : processList) {
			removeInfo(process);
		}
	}

	public void removeInfos(String subTree) {
		List<String> removeList = new ArrayList<>();

		for (String process : processes.keySet()) {
			// This is a plain prefix test, so a subtree of "t1" also matches "t10/wf"; matches are
			// collected first and removed after the scan.
			if (process.startsWith(subTree)) {
				removeList.add(process);
			}
		}

		removeInfos(removeList);
	}

	public static final String toURL(String userID, String wfname) {
		String urlRaw = userID + FILE_SEP + wfname;
		return multipleslash.matcher(urlRaw).replaceAll("/");
	}

}
