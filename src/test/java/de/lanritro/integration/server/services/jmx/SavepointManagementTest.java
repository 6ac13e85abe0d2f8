/*
 * Runs, synchronously, a workflow whose transition into action 1 carries savepoint="STOP".
 * executeWorkflow returns with action 1 pending and a stored savepoint. SavepointManagement then
 * finds that savepoint by start process, by savepoint id and by pid. resumeWorkflow completes the
 * run under the same pid, and without a licence resuming throws InvalidLicenseException. The
 * savepoint is removed at the end, and the savepoint folder as well if this test created it.
 */
package de.lanritro.integration.server.services.jmx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.logging.integrated.savepoints.FileSavepoints;
import de.lanritro.integration.server.ProcessTestRepository;
import de.lanritro.integration.server.api.Result;
import de.lanritro.integration.server.iXserv;
import de.lanritro.integration.server.license.TestLicense;
import de.lanritro.integration.server.license.model.InvalidLicenseException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;

import javax.management.openmbean.CompositeData;

import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.Test;

/**
 * A transition with savepoint="STOP" stores the engine and pauses the run; resumeWorkflow
 * continues it to the end; SavepointManagement lists, shows and removes the savepoint.
 */
class SavepointManagementTest {

	private final SavepointManagement savepoints = new SavepointManagement();

	/** The action the engine status reports: the pending one, or 999 when the run has ended. */
	private static String statusAction(Result result) throws Exception {
		// Reads the action attribute of a To element in the status XML through an XPath
		// expression.
		return DocumentHelper.parseText(result.getStatus()).valueOf("//To/@action");
	}

	@Test
	void savepointIsStoredResumedToTheEndListedAndRemoved() throws Exception {
		Path folder = FileSavepoints.configuredFolder();
		// Recorded so the folder is deleted afterwards only when this test created it;
		// deleteIfExists also fails on a folder that is not empty.
		boolean folderExisted = Files.exists(folder);
		try (ProcessTestRepository repository = new ProcessTestRepository()) {
			repository.write("save.wrf", ProcessTestRepository.workflow("", "Dummy", "savepoint=\"STOP\"", false));
			TestLicense.install();
			try {
				Result paused = iXserv.INSTANCE.executeWorkflow(repository.name, "P/save.wrf", new HashMap<>(), "<in/>");
				assertEquals("1", statusAction(paused));

				List<CompositeData> saved = savepoints.listByStartProcess(repository.name, "P/save.wrf");
				assertEquals(1, saved.size());
				CompositeData info = saved.get(0);
				assertEquals("work", info.get("Next.Label"));
				// The Next fields describe the action the run continues with: label work and id 1,
				// as built by workflow().
				assertEquals(1, info.get("Next.ActionId"));
				String sid = (String) info.get("SavepointId");
				long pid = (Long) info.get("Pid");
				assertEquals(info, savepoints.showInfoBySavepointId(sid));
				// The list by pid equals the list by start process, so this savepoint is the only
				// one stored for its pid.
				assertEquals(saved, savepoints.listByPid(pid));

				Result resumed = iXserv.INSTANCE.resumeWorkflow(pid);
				// Resuming keeps the process id of the paused run.
				assertEquals(paused.getPid(), resumed.getPid());
				assertEquals("999", statusAction(resumed));

				TestLicense.remove();
				// With the licence gone, resuming the same pid is refused.
				assertThrows(InvalidLicenseException.class, () -> iXserv.INSTANCE.resumeWorkflow(pid));

				savepoints.removeBySavepointId(sid);
				assertTrue(savepoints.listByPid(pid).isEmpty());
				// After removal the savepoint is no longer listed, and showInfoBySavepointId
				// answers null.
				assertNull(savepoints.showInfoBySavepointId(sid));
			} finally {
				TestLicense.remove();
			}
		}
		if (!folderExisted) {
			Files.deleteIfExists(folder);
		}
	}
}
