/*
 * Records, per process key "<user>/<process file>", the input document each run of the module
 * receives, and lets a test choose what that run returns. executeAction runs the inherited
 * behaviour, appends the input to the key's queue, and replaces result with the parsed reply if
 * one is set for that key. A test calls reply before the run and next after it. Both static maps
 * are shared by every instance and thread, and nothing here clears them, so a queue keeps any
 * inputs a test did not take.
 */
package de.lanritro.integration.starter;

import de.lanritro.integration.engine.module.DummyModule;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test module: the built-in Dummy that records the input of each run by its process
 * ("&lt;repository&gt;/&lt;path&gt;", as ProcessTestRepository.write returns it), and returns the reply
 * set for the process instead of its input if there is one. Starter tests put it into a process of
 * a temporary repository to see what the starter handed in.
 */
@RequiresLicense(violationReaction = Reaction.Execute)
public class RecordingModule extends DummyModule {

	private static final long serialVersionUID = 1L;

	/**
	 * One queue per process key, created on first use by either side, so next can wait before any
	 * run has recorded anything.
	 */
	private static final Map<String, BlockingQueue<String>> INPUTS = new ConcurrentHashMap<>();
	private static final Map<String, String> REPLIES = new ConcurrentHashMap<>();

	@Override
	public void executeAction() throws Exception {
		// The inherited run comes first so that result is only overwritten afterwards; with no
		// reply set, whatever the inherited run left in result stays.
		super.executeAction();
		String process = getUserId() + "/" + currentEngine.getProcessFileName();
		// A run without input records "", so next still returns non-null and the test sees that
		// the run happened.
		inputs(process).add(input == null ? "" : input.getAsString());
		String reply = REPLIES.get(process);
		if (reply != null) {
			result = X4DocumentFactory.createX4Document(reply, "UTF-8", "text/xml");
		}
	}

	/** The next input recorded by a run of the process, waiting up to 10 s; null if none came. */
	public static String next(String process) throws InterruptedException {
		return inputs(process).poll(10, TimeUnit.SECONDS);
	}

	/** The next input recorded by a run of the process within the given time; null if none came. */
	public static String next(String process, long millis) throws InterruptedException {
		return inputs(process).poll(millis, TimeUnit.MILLISECONDS);
	}

	/** Runs of the process return this document. */
	public static void reply(String process, String xml) {
		REPLIES.put(process, xml);
	}

	/**
	 * computeIfAbsent on the concurrent map gives engine threads and the test thread the same
	 * queue for a key.
	 */
	private static BlockingQueue<String> inputs(String process) {
		return INPUTS.computeIfAbsent(process, p -> new LinkedBlockingQueue<>());
	}
}
