/*
 * Coalesces repeated calls to debouncedExecute into a single run of the task on a shared scheduler
 * with two daemon threads. Each call cancels the pending run if it has not started and schedules a
 * new one; a generation counter lets a starting run tell whether it is still the latest. All
 * fields are guarded by the instance's monitor, while the task itself runs outside it.
 */
package de.lanritro.x4.server.shared.algorithms;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a task once after a burst of requests. Each request moves the run to "delay" after it, but
 * never later than "maxDelay" after the first request of the burst. A request made while the task
 * runs schedules a new run.
 */
public class DebounceExecutor {

  private static final Logger LOGGER = LoggerFactory.getLogger(DebounceExecutor.class);

  private static final AtomicInteger THREAD_NUMBER = new AtomicInteger();
  /**
   * Shared by all instances; its daemon threads do not keep the JVM alive, so a run still waiting
   * at shutdown is dropped.
   */
  private static final ScheduledExecutorService SCHEDULER = Executors.newScheduledThreadPool(2, r -> {
    Thread thread = new Thread(r, "X4 Debounce Executor " + THREAD_NUMBER.incrementAndGet());
    thread.setDaemon(true);
    return thread;
  });

  private final Runnable task;
  private final long delayMillis;
  private final long maxDelayMillis;

  /**
   * The latest scheduled run, or null when none is pending since the last run started.
   */
  private ScheduledFuture<?> scheduled;
  /**
   * Counts schedules; only the run whose number equals the current count clears scheduled.
   */
  private long generation;
  /**
   * Time in milliseconds of the burst's first request, the base of the maxDelay cap.
   */
  private long firstRequest;

  public DebounceExecutor(Runnable task, Duration delay, Duration maxDelay) {
    this.task = task;
    this.delayMillis = delay.toMillis();
    this.maxDelayMillis = maxDelay.toMillis();
  }

  public synchronized void debouncedExecute() {
    long now = System.currentTimeMillis();
    // No pending run, so this request opens a new burst.
    if (scheduled == null) {
      firstRequest = now;
    } else if (!scheduled.cancel(false)) {
      // already running: this request starts a new burst
      firstRequest = now;
    }
    // Example: with delay 100 ms, maxDelay 500 ms and requests every 50 ms from 0, each request
    // moves the run to now + 100 until, at 450, the cap 0 + 500 is earlier and the run happens at
    // 500.
    long runAt = Math.min(now + delayMillis, firstRequest + maxDelayMillis);
    long runGeneration = ++generation;
    // Clamped at 0 for the case where the cap already lies in the past.
    scheduled = SCHEDULER.schedule(() -> run(runGeneration), Math.max(0, runAt - now), TimeUnit.MILLISECONDS);
  }

  private void run(long runGeneration) {
    synchronized (this) {
      // a later request may already have scheduled the next run
      if (runGeneration == generation) {
        // Cleared before the task runs, so a request during the run opens a new burst and
        // schedules another run.
        scheduled = null;
      }
    }
    try {
      task.run();
    } catch (RuntimeException e) {
      LOGGER.error("Debounced task failed.", e);
    }
  }
}
