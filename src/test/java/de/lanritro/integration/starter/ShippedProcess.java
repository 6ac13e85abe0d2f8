/*
 * Lets a test tell whether a shipped process ran: the constructor fails the test if the IF table
 * has no row for the process, then blanks that row's last-run value, and ran polls until the
 * server sets it again. Create it before triggering the run, because a run that ends earlier has
 * its value cleared.
 */
package de.lanritro.integration.starter;

import static org.junit.jupiter.api.Assertions.assertFalse;

import de.lanritro.integration.server.services.snmp.SnmpAgent;

/**
 * A process of the shipped repository 1 that a starter's configuration names, watched through the server's IF table:
 * the "last run" of its row is cleared here and set by the server when a run of it has ended.
 */
public final class ShippedProcess {

	private final String user;
	private final String process;

	public ShippedProcess(String user, String process) {
		this.user = user;
		this.process = process;
		assertFalse(SnmpAgent.if_table.getLastRun(user, process).startsWith("No such row"), user + "/" + process + " is not in the process table");
		SnmpAgent.if_table.setLastRun(user, process, "");
	}

	/** Whether a run ended since this was made, waiting up to 10 s for it. */
	public boolean ran() throws InterruptedException {
		// 200 polls 50 ms apart give the 10 s; a non-empty value ends the wait early.
		for (int i = 0; i < 200 && SnmpAgent.if_table.getLastRun(user, process).isEmpty(); i++) {
			Thread.sleep(50);
		}
		return !SnmpAgent.if_table.getLastRun(user, process).isEmpty();
	}
}
