/*
 * Starts a self-looping WaitModule process asynchronously, waits until it appears in
 * iXserv.runningProcesses, and checks that X4Management counts and lists it. It ends that run with
 * terminateProcess and a second run with stopWorkflow, each time waiting until the pid has left
 * the running processes and has no stop flag. Counts are compared with the value read before the
 * first start, so runs from other tests do not affect the assertions.
 */
package de.lanritro.integration.server.services.jmx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.server.ProcessTestRepository;
import de.lanritro.integration.server.WaitModule;
import de.lanritro.integration.server.iXserv;
import de.lanritro.integration.server.license.TestLicense;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

/**
 * A process that runs until it is stopped is listed by X4Management while it runs, and
 * terminateProcess (interrupt) and stopWorkflow (stop flag) end it.
 */
class RunningProcessesTest {

	private final X4Management management = new X4Management();

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 200 times with 50 ms pauses, about 10 seconds, then asserts once more so a
		// condition that never became true fails the test.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** The run has left the running processes and its stop flag is cleaned up. */
	private static boolean ended(UUID pid) {
		try {
			// hasStopFlag declares RemoteException, which a BooleanSupplier cannot throw, so the
			// exception is rethrown unchecked.
			return !iXserv.runningProcesses.containsKey(pid) && !iXserv.hasStopFlag(pid);
		} catch (RemoteException e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	void runningProcessIsListedAndEndedByTerminateAndByStop() throws Exception {
		iXserv server = iXserv.INSTANCE;
		try (ProcessTestRepository repository = new ProcessTestRepository()) {
			repository.write("loop.wrf", ProcessTestRepository.workflow("", WaitModule.class.getName(), "", true));
			// The listing text expected for this run, up to the pid.
			String listed = "user " + repository.name + " process P/loop.wrf with pid ";
			int before = management.runningWorkflowCount();
			// Installed only after the repository is written; the finally block removes the
			// licence even when an assertion fails.
			TestLicense.install();
			try {
				UUID pid = server.startWorkflow(repository.name, "P/loop.wrf", new HashMap<>());
				await(() -> iXserv.runningProcesses.containsKey(pid));
				assertEquals(before + 1, management.runningWorkflowCount());
				assertTrue(management.listRunningProcesses().contains(listed));

				server.terminateProcess(pid);
				await(() -> ended(pid));
				assertFalse(management.listRunningProcesses().contains(listed));
				assertEquals(before, management.runningWorkflowCount());

				UUID second = server.startWorkflow(repository.name, "P/loop.wrf", new HashMap<>());
				await(() -> iXserv.runningProcesses.containsKey(second));
				// stopWorkflow sets the stop flag instead of interrupting, so ended also waits for
				// that flag to be cleaned up.
				server.stopWorkflow(second);
				await(() -> ended(second));
				assertEquals(before, management.runningWorkflowCount());
			} finally {
				TestLicense.remove();
			}
		}
	}
}
