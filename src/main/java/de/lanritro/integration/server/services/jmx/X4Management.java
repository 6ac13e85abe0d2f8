/*
 * Implements JMX management operations for the running server: clearing caches, reporting cache
 * statistics, controlling the SAP JCo server service, putting processes in or out of service,
 * listing running processes and resuming workflows from savepoints. Many operations call the
 * iXserv.INSTANCE singleton and log any exception instead of passing it to the JMX caller. The SAP
 * JCo operations act only when the configuration flag x4.server.services.jcoserver is true.
 */
package de.lanritro.integration.server.services.jmx;

import de.lanritro.integration.cache.api.Cache;
import de.lanritro.integration.cache.api.CacheRepository;
import de.lanritro.integration.cache.api.Statistics;
import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.logging.integrated.TraceLog;
import de.lanritro.integration.server.iXserv;
import de.lanritro.integration.server.license.model.InvalidLicenseException;
import de.lanritro.integration.server.management.IFTableProxy;
import de.lanritro.integration.server.services.sapjcoserver.SAPJcoServerService;
import de.lanritro.integration.util.config.X4ConfigFactory;
import de.lanritro.x4.server.project.repository.RepositoryRegistry;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class X4Management implements X4ManagementMBean {

	private static final Logger LOGGER = LoggerFactory.getLogger(X4Management.class);

	@Override
	public void resetCache() {
		LOGGER.info("Clearing all caches.");
		// Three steps run in order: clear all caches, reload SAP JCo method definitions, then
		// reset the process table. Only the last step catches its own exceptions.
		CacheRepository.clearAllCaches();
		reloadSAPJCoHandlers();
		reloadProcessTable();
	}

	private void reloadProcessTable() {
		try {
			iXserv.INSTANCE.resetCache();
		} catch (Exception e) {
			LogHelper.generalError(e);
		}
	}

	@Override
	public String cacheStatistics() {
		LOGGER.info("Getting cache statistics.");
		// Builds one text block with a section per cache, or a note when a cache has no
		// statistics; with no caches only the header is returned.
		String statistics = "Cache statistics:";
		for (String name : CacheRepository.getCacheNames()) {
			Cache cache = CacheRepository.getCache(name);
			Statistics cacheStats = cache.getStatistics();

			if (cacheStats != null) {
				statistics = statistics.concat("\n\nStatistics for " + name + ":\n\n" + cacheStats.toString());
			} else {
				statistics = statistics.concat("\n\nThere is no statistics available for cache " + name + ".");
			}

		}

		return statistics;
	}

	private void reloadSAPJCoHandlers() {
		// Does nothing when the JCo server service is disabled in configuration.
		if (X4ConfigFactory.get().getBoolean("x4.server.services.jcoserver")) {
			SAPJcoServerService.reloadMethodDefinitions(iXserv.INSTANCE);
			LOGGER.info("SAPJCoServer cache cleared.");
		}
	}

	@Override
	public void restartSAPJcoServer() {
		if (X4ConfigFactory.get().getBoolean("x4.server.services.jcoserver")) {
			// Stops all servers before starting the service again, giving a full restart.
			SAPJcoServerService.stopAllServers();
			SAPJcoServerService.startService(iXserv.INSTANCE);
		}
	}

	@Override
	public void reloadChangedSAPJCoServers() {
		if (X4ConfigFactory.get().getBoolean("x4.server.services.jcoserver")) {
			SAPJcoServerService.reloadMethodDefinitions(iXserv.INSTANCE);
		}
	}

	@Override
	public void stopSAPJcoServer() {
		if (X4ConfigFactory.get().getBoolean("x4.server.services.jcoserver")) {
			SAPJcoServerService.stopAllServers();
		}
	}

	@Override
	public int runningWorkflowCount() {
		try {
			return iXserv.INSTANCE.getRunningWorkflowCount();
		} catch (Exception e) {
			LOGGER.error("getRunningWorkflowCount failed: " + e.getMessage());
			// -1 lets the caller tell a failure apart from a real count of zero.
			return -1;
		}
	}

	@Override
	public void setAllOutOfService() {
		try {
			iXserv.INSTANCE.setAllInService(false);
		} catch (Exception e) {
			LOGGER.error("setAllOutOfService failed: ", e);
		}
	}

	@Override
	public void setOutOfService(String processname) {
		try {
			iXserv.INSTANCE.setInService(false, processname);
		} catch (Exception e) {
			LOGGER.error("setAllOutOfService failed: ", e);
		}
	}

	@Override
	public void setAllInService() {
		try {
			iXserv.INSTANCE.setAllInService(true);
		} catch (Exception e) {
			LOGGER.error("setAllInService failed: ", e);
		}
	}

	@Override
	public void setInService(String processname) {
		try {
			iXserv.INSTANCE.setInService(true, processname);
		} catch (Exception e) {
			LOGGER.error("setAllInService failed: ", e);
		}
	}

	@Override
	public String listRunningProcesses() {
		StringBuilder result = new StringBuilder();
		String lineSep = System.getProperty("line.separator");
		try {
			IFTableProxy ifTable = iXserv.INSTANCE.getIFTable();
			Map<String, Map<String, String>> pids = ifTable.getPIDtable();
			
			// The header appears only when the PID table has entries; an empty table gives an
			// empty string.
			if(pids.size() > 0){
				result.append(lineSep);
				result.append("Running Processes:");
				result.append(lineSep);
			}

			// Iterates over a copy of the key set, so concurrent table changes do not break the
			// loop.
			for (String key : new HashSet<String>(pids.keySet())) {

				String processName = ifTable.getProcessName(key);

				// Keys whose process name lookup reports "No such row" are skipped.
				if (!processName.contains("No such row")) {
					// The user id is the key part before the first dot, for example "u1" from
					// "u1.7". A key without a dot throws; the catch below logs it and returns the
					// text built so far.
					String userId = key.substring(0, key.indexOf('.'));
					Map<String, String> processPids = pids.get(key);
					if (processPids != null && !processPids.isEmpty()) {
						printProcessInfo(result, lineSep, userId, processName, new HashSet<String>(processPids.keySet()));
					}
				}
			}

		} catch (Exception e) {
			LOGGER.error("listRunningProcesses failed: ", e);
		}

		return result.toString();
	}

	private void printProcessInfo(StringBuilder result, String lineSep, String userId, String processName, Collection<String> processPids) {
		result.append(lineSep);
		result.append("user ");
		result.append(userId);
		result.append(" process ");
		result.append(processName);
		// Chooses "pid" or "pids" by count, and each pid is followed by a space, for example "with
		// pids 12 15 ". Set order is not fixed.
		if (processPids.size() == 1)
			result.append(" with pid ");
		else
			result.append(" with pids ");

		for (String pid : processPids) {
			result.append(pid);
			result.append(" ");
		}
	}

	@Override
	public void resumeProcessBySavepointId(String sid) {
		// Switches the thread context class loader to the server's loader for the resume call and
		// restores the caller's loader in finally, even when the call fails.
		ClassLoader oldTCCL = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(iXserv.class.getClassLoader());
			iXserv.INSTANCE.resumeWorkflowAsyncBySavepointId(sid);
		} catch (InvalidLicenseException e) {
			// Only license failures are caught here; other exceptions reach the JMX caller.
			LOGGER.error("resumeProcess failed: ", e);
		} finally {
			Thread.currentThread().setContextClassLoader(oldTCCL);
		}
	}

	@Override
	public void markLog() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		// Writes a timestamped separator line that marks a point in the log.
		LOGGER.info("############################## " + sdf.format(new Date()) + " ##############################");
	}
	
	@Override
	public void reloadTraceLogSettings() {
		TraceLog.getInstance().reloadTraceLogSettings();
	}
	
	@Override
	public void reloadProjectsOfRepository(String user) {
		// Reloads the projects of the repository that the registry returns for this user.
		RepositoryRegistry.getInstance().getRepository(user).reloadProjects();
	}
}
