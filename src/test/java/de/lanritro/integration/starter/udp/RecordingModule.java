package de.lanritro.integration.starter.udp;

import de.lanritro.integration.engine.module.DummyModule;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Test module: the built-in Dummy that also hands its input text to the test.
 */
@RequiresLicense(violationReaction = Reaction.Execute)
public class RecordingModule extends DummyModule {

	private static final long serialVersionUID = 1L;

	static final BlockingQueue<String> INPUTS = new LinkedBlockingQueue<>();

	@Override
	public void executeAction() throws Exception {
		super.executeAction();
		INPUTS.add(input.getAsString());
	}
}
