/*
 * Records each process and step start and end whose process path lies below the repository held in
 * watched, as one line in the shared CALLS list, and then hands the call on to the logging
 * profiling service it extends. All four notify overrides go through record, which filters by path
 * and formats the line. The end calls take path and action id from the BeforeExecution their
 * AfterExecution carries. watched and CALLS are static, so a test sets watched and reads or clears
 * CALLS itself.
 */
package de.lanritro.integration.logging;

import de.lanritro.x4.core.api.profiling.beans.AfterExecution;
import de.lanritro.x4.core.api.profiling.beans.BeforeExecution;
import de.lanritro.x4.core.profiling.LoggingProcessProfilingService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Profiling service of the test class path (META-INF/services of the test classes come first, so
 * ProcessProfilingServiceLookup finds it before the shipped one, to which it hands every call on).
 * Records the calls for processes below the watched repository.
 */
public class RecordingProfilingService extends LoggingProcessProfilingService {

	/**
	 * With "-" only paths beginning "-/" match. volatile lets engine threads see a value a test
	 * thread sets.
	 */
	static volatile String watched = "-";
	static final List<String> CALLS = new CopyOnWriteArrayList<>();

	private static void record(String call, BeforeExecution before, String after) {
		// The appended slash keeps watched "1" from matching "12/P/a.wrf" while it still matches
		// "1/P/a.wrf".
		if (before.getCallstack().getProcessPath().startsWith(watched + "/")) {
			// Line format: call, path, action id, then the caller's suffix, which starts with a
			// space when it is not empty.
			CALLS.add(call + " " + before.getCallstack().getProcessPath() + " " + before.getCallstack().getActionId() + after);
		}
	}

	@Override
	public void notifyBeforeProcessExecutionProfilers(BeforeExecution beforeExecution) {
		record("process", beforeExecution, "");
		super.notifyBeforeProcessExecutionProfilers(beforeExecution);
	}

	@Override
	public void notifyAfterProcessExecutionProfilers(AfterExecution afterExecution) {
		// Recording comes before super, so the entry is in CALLS even if the logging call throws.
		record("/process", afterExecution.getBeforeExecution(), " " + afterExecution.getStatusCode() + " " + afterExecution.getProcessStatus());
		super.notifyAfterProcessExecutionProfilers(afterExecution);
	}

	@Override
	public void notifyBeforeProcessStepExecutionProfilers(BeforeExecution beforeExecution) {
		record("step", beforeExecution, " " + beforeExecution.getCallstack().getModule());
		super.notifyBeforeProcessStepExecutionProfilers(beforeExecution);
	}

	@Override
	public void notifyAfterProcessStepExecutionProfilers(AfterExecution afterExecution) {
		record("/step", afterExecution.getBeforeExecution(), " " + afterExecution.getStatusCode());
		super.notifyAfterProcessStepExecutionProfilers(afterExecution);
	}
}
