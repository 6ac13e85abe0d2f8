/*
 * Checks that ProcessProfilingServiceLookup finds its service even when several threads make the
 * first lookup at the same moment. Each of 50 rounds reaches the lookup's private ServiceLoader
 * through reflection and reloads it, which clears its cache. It then releases eight pooled tasks
 * together at one barrier and asserts that every lookup returned a non-null adapter.
 */
package de.lanritro.x4.core.profiling;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

/**
 * Each process run looks the profiling service up; on a fresh boot, processes started at the same moment (datagrams,
 * REST calls) are the first callers at once, and each must find the service.
 */
class ProcessProfilingServiceLookupTest {

	@Test
	void concurrentFirstLookupsAllFindTheService() throws Exception {
		Field field = ProcessProfilingServiceLookup.class.getDeclaredField("loader");
		field.setAccessible(true);
		ServiceLoader<?> loader = (ServiceLoader<?>) field.get(ProcessProfilingServiceLookup.INSTANCE);
		ExecutorService pool = Executors.newFixedThreadPool(8);
		try {
			for (int round = 0; round < 50; round++) {
				loader.reload(); // nothing looked up yet, as after a boot
				// The barrier has as many parties as the pool has threads; with fewer threads than
				// parties, await would block the tasks forever.
				CyclicBarrier start = new CyclicBarrier(8);
				List<Future<ProcessProfilingServiceLegacyAdapter>> lookups = new ArrayList<>();
				for (int i = 0; i < 8; i++) {
					lookups.add(pool.submit(() -> {
						start.await();
						return ProcessProfilingServiceLookup.getProcessProfilingService();
					}));
				}
				for (Future<ProcessProfilingServiceLegacyAdapter> lookup : lookups) {
					// get rethrows an exception from a lookup wrapped in ExecutionException, so a
					// failing lookup fails the test just as a null result does.
					assertNotNull(lookup.get());
				}
			}
		} finally {
			pool.shutdownNow();
		}
	}
}
