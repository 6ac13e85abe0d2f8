/*
 * Delays a DummyModule action by 100 ms, so a self-looping test process stays running long enough
 * to be seen, listed and stopped. It carries RequiresLicense with Reaction.Execute as its
 * violation reaction.
 */
package de.lanritro.integration.server;

import de.lanritro.integration.engine.module.DummyModule;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;

/**
 * Test module: the built-in Dummy after a wait of 100 ms, which an interrupt cuts short.
 */
@RequiresLicense(violationReaction = Reaction.Execute)
public class WaitModule extends DummyModule {

	private static final long serialVersionUID = 1L;

	@Override
	public void executeAction() throws Exception {
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			// terminateProcess interrupts the process thread
		}
		super.executeAction();
	}
}
