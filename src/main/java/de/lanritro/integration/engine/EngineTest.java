/*
 * Manual driver that creates one engine for a fixed process file. It either runs the process to
 * completion (exec, used by main) or starts it in debug mode and advances it step by step
 * (execDebug).
 */
package de.lanritro.integration.engine;

import de.lanritro.Copyright;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public class EngineTest {
	private static final Logger LOGGER = LoggerFactory.getLogger(EngineTest.class);

	/**
	 * Built once per EngineTest instance, with the current time passed as the start time.
	 */
	X4engine engine = new X4engineImpl("10", "web-app\\X4\\bug\\OuterProcess.wrf ", 1, System.currentTimeMillis(), null,
			null, null, 0);

	public void exec() {
		LOGGER.debug("Free mem:" + Runtime.getRuntime().freeMemory());
		boolean status = engine.execute();
		LOGGER.debug("Status:" + status);
	}

	public void execDebug() {
		try {
			LOGGER.debug("--------\n" + engine.executeDebug() + "\n---------");
			// Makes at most 35 steps, sleeping 100 ms before each one, and leaves early once
			// step() returns false. stop() is reached in both cases.
			for (int i = 0; i < 35; i++) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
				LOGGER.debug("iXengineTest ----> i=" + i);
				boolean msg = engine.step();
				LOGGER.debug("--------\n" + msg + "\n---------");
				if (!msg)
					break;
			}
			engine.stop();
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
	}

	public static void main(String[] args) {
		EngineTest iXengineTest1 = new EngineTest();
		iXengineTest1.exec();
	}
}
