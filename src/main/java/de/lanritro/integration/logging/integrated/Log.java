/*
 * A static facade over the savepoint store. Every method goes through savepoints(), which creates
 * the folder-backed store on first call. Lookups by pid, start process or current process list
 * every savepoint and filter in memory, so their cost grows with the store size. storeSavepoint
 * also informs the tech logging after a successful store, resumeByPid picks the newest savepoint
 * of a run and reads its data, and extractFileForModule is a separate helper for display.
 */
package de.lanritro.integration.logging.integrated;

import de.lanritro.Copyright;
import de.lanritro.integration.logging.integrated.savepoints.BasicSavepoint;
import de.lanritro.integration.logging.integrated.savepoints.FileSavepoints;
import de.lanritro.integration.logging.integrated.savepoints.IntegratedSavepoints;
import de.lanritro.integration.logging.integrated.savepoints.Savepoint;
import de.lanritro.integration.logging.integrated.savepoints.SavepointId;
import de.lanritro.integration.logging.integrated.savepoints.SavepointInfo;
import de.lanritro.integration.logging.integrated.tech.ProcessBasicInfo;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server's savepoints: stored by the engine on transitions with a savepoint attribute, listed,
 * shown and removed through the SavepointManagement MBean, read back by iXserv to resume a
 * process. They are kept in a FileSavepoints folder (see there). Storing one is reported to the
 * integrated tech logging (LogConfigReader).
 */
@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public final class Log {

	private static final Logger LOGGER = LoggerFactory.getLogger(Log.class);

	/** Created on first use, so the server configuration is read only then. */
	private static class Storage {
		/**
		 * The JVM initializes the holder class once, under its class-initialization lock, on the
		 * first access to INSTANCE, so the folder is resolved on the first savepoint call rather
		 * than when Log loads.
		 */
		static final IntegratedSavepoints INSTANCE = new FileSavepoints(FileSavepoints.configuredFolder());
	}

	/**
	 * extractFileForModule checks these in this order; the first non-null value wins.
	 */
	private static final String[] FILE_PARAMETERS = { "Adapter", "XSL", "report" };

	private Log() {
	}

	private static IntegratedSavepoints savepoints() {
		return Storage.INSTANCE;
	}

	/**
	 * @return the id of the stored savepoint, null when storing failed
	 */
	public static SavepointId storeSavepoint(Savepoint savepoint) {
		SavepointId id = savepoints().store(savepoint);
		if (id != null) {
			// The tech logging gets the id and metadata with an empty data array, not the stored
			// content.
			SavepointInfo stored = new BasicSavepoint(id, savepoint, new byte[0]);
			// Reading the tech logging may load the logging extension on first use; a failing tech
			// logger is only logged, and the id is still returned.
			LogConfigReader.getTechLogging().ifPresent(tech -> {
				try {
					tech.savepointCreated(stored);
				} catch (Exception e) {
					LOGGER.error("Failure while logging.", e);
				}
			});
		}
		return id;
	}

	/** @return the savepoint with its data, null when there is none with this id */
	public static Savepoint retrieveSavepoint(SavepointId id) {
		return savepoints().retrieve(id);
	}

	/** @return the savepoint without its data, null when there is none with this id */
	public static SavepointInfo retrieveSavepointInfo(SavepointId id) {
		return savepoints().retrieveInfo(id);
	}

	/**
	 * The savepoint a resume of this process run continues from: its latest one.
	 *
	 * @return the savepoint with its data, null when the run has none
	 */
	public static Savepoint resumeByPid(long pid) {
		// Example: savepoints with timestamps 100 and 250 for the run resolve to the one at 250.
		// If that one is removed between listing and retrieve, retrieve yields null and so does
		// this method.
		return listSavepointsByPid(pid).stream()
				.max(Comparator.comparingLong(SavepointInfo::getTimestamp))
				.map(info -> savepoints().retrieve(info.getId()))
				.orElse(null);
	}

	/** All savepoints, oldest first. */
	public static List<SavepointInfo> listAllSavepoints() {
		return savepoints().listAll();
	}

	public static List<SavepointInfo> listSavepointsByPid(long pid) {
		// Filters on the pid of the next action's execution context and keeps the store's listing
		// order.
		return list(info -> info.getNextAction().getExecutionContext().getPid() == pid);
	}

	/** Savepoints of runs started by this process (the root process, also when saved in a subprocess). */
	public static List<SavepointInfo> listSavepointsByStartProcess(String userId, String process) {
		return list(info -> isProcess(info.getStartProcess(), userId, process));
	}

	/** Savepoints whose next action belongs to this process. */
	public static List<SavepointInfo> listSavepointsByCurrentProcess(String userId, String process) {
		return list(info -> isProcess(info.getNextAction().getProcess(), userId, process));
	}

	public static void removeSavepoint(SavepointId id) {
		savepoints().remove(id);
	}

	public static void removeAllSavepointsByPid(long pid) {
		// Removes one at a time from a list taken beforehand, so savepoints stored for the pid in
		// the meantime stay.
		listSavepointsByPid(pid).forEach(info -> savepoints().remove(info.getId()));
	}

	/**
	 * The file an action works on, shown with a savepoint's next action: the subprocess of
	 * iXworkflow (parameter workflow), else the first set one of the parameters an adapter action
	 * names its file with: Adapter (XadMan), XSL (Xmap), report (Xvision).
	 *
	 * @return null when the action names no file
	 */
	public static String extractFileForModule(String module, Map<String, String> params) {
		// A null map gives null, not an exception.
		if (params == null) {
			return null;
		}
		// For this module only the workflow parameter counts, even when it is absent and other
		// file parameters are set.
		if ("iXworkflow".equals(module)) {
			return params.get("workflow");
		}
		// Example: params {XSL=a.xsl, report=r.rpt} give a.xsl, because XSL comes before report.
		for (String name : FILE_PARAMETERS) {
			if (params.get(name) != null) {
				return params.get(name);
			}
		}
		return null;
	}

	private static List<SavepointInfo> list(Predicate<SavepointInfo> filter) {
		return savepoints().listAll().stream().filter(filter).collect(Collectors.toList());
	}

	private static boolean isProcess(ProcessBasicInfo info, String userId, String process) {
		// A missing process info never matches; ids are compared with Objects.equals, so a null
		// userId matches only a null one.
		return info != null && Objects.equals(info.getUserId(), userId) && Objects.equals(info.getProcessName(), process);
	}
}
