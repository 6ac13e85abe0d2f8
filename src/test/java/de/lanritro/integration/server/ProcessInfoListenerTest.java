/*
 * Checks that the process table follows a rewrite of a process file. The test writes a
 * one-instance workflow into a fresh repository and reads its entry by URL. It then overwrites the
 * same file with three instances and in_service="false" and reads the entry again through the same
 * URL. The second read only shows the new values if the write through the repository reached a
 * listener that reloaded the entry.
 */
package de.lanritro.integration.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.server.tables.ProcessInfo;

import org.junit.jupiter.api.Test;

/**
 * The process table keeps an entry until the process file is overwritten in the repository;
 * ProcessInfoListener, registered at boot, then reloads it.
 */
class ProcessInfoListenerTest {

	@Test
	void overwrittenProcessFileReloadsItsTableEntry() throws Exception {
		try (ProcessTestRepository repository = new ProcessTestRepository()) {
			String url = repository.write("a.wrf", ProcessTestRepository.workflow("instance=\"1\"", "Dummy", "", false));
			ProcessInfo loaded = iXserv.INSTANCE.pTable.getInfo(url);
			assertEquals(1, loaded.getInstances());
			assertTrue(loaded.isInService());

			// The same file name keeps the URL returned by the first write valid for the second
			// read.
			repository.write("a.wrf", ProcessTestRepository.workflow("instance=\"3\" in_service=\"false\"", "Dummy", "", false));
			ProcessInfo reloaded = iXserv.INSTANCE.pTable.getInfo(url);
			assertEquals(3, reloaded.getInstances());
			assertFalse(reloaded.isInService());
		}
	}
}
