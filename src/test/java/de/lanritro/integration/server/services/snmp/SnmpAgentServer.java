/*
 * Runs the server side of the SNMP test in a child JVM. It boots iXserv, installs the test
 * licence, writes a self-looping WaitModule process into a throwaway repository and starts it.
 * Once the pid shows in runningProcesses, it prints the RUNNING line the parent waits for and
 * blocks on standard input. End of input stops the workflow and waits until it has left the
 * running processes. close then deletes the repository before System.exit.
 */
package de.lanritro.integration.server.services.snmp;

import de.lanritro.integration.server.ProcessTestRepository;
import de.lanritro.integration.server.WaitModule;
import de.lanritro.integration.server.iXserv;
import de.lanritro.integration.server.license.TestLicense;

import java.util.HashMap;
import java.util.UUID;

/**
 * The server of SnmpAgentTest, run in a JVM of its own whose X4config.xml (system property
 * x4.config) switches the SNMP agent on: boots iXserv, starts a process that runs until it is
 * stopped (behind the test's in-memory licence), prints "RUNNING &lt;repository&gt;" and stops the
 * process and exits when its standard input ends.
 */
public final class SnmpAgentServer {

	private SnmpAgentServer() {
	}

	public static void main(String[] args) throws Exception {
		iXserv server = iXserv.INSTANCE;
		TestLicense.install();
		try (ProcessTestRepository repository = new ProcessTestRepository()) {
			repository.write("loop.wrf", ProcessTestRepository.workflow("", WaitModule.class.getName(), "", true));
			UUID pid = server.startWorkflow(repository.name, "P/loop.wrf", new HashMap<>());
			// Polls every 20 ms with no limit of its own; only the parent's wait bounds this.
			while (!iXserv.runningProcesses.containsKey(pid)) {
				Thread.sleep(20);
			}
			System.out.println("RUNNING " + repository.name);
			// Flushing makes the line reach the parent at once even when standard output is piped.
			System.out.flush();
			// read returns -1 only at end of stream, which comes when the parent closes the
			// child's input.
			while (System.in.read() >= 0) {
				// until the test closes the stream
			}
			server.stopWorkflow(pid);
			while (iXserv.runningProcesses.containsKey(pid)) {
				Thread.sleep(20);
			}
		}
		// System.exit ends the JVM whatever threads the server still runs.
		System.exit(0);
	}
}
