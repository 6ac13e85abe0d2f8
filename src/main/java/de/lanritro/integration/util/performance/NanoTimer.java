package de.lanritro.integration.util.performance;

/**
 * Stopwatch driven by a state object: start, stop, pause and resume each act only in the states
 * that allow them and return 0 everywhere else.
 */
public class NanoTimer {

  private static double SHIFT_MICRO = 1e-06;
  private long start = 0;
  private long stop = 0;
  private long elapsed = 0;
  
  public final long start() {
    return getState().start();
  }

  public final long stop() {
    return getState().stop();
  }

  public final long pause() {
    return getState().pause();
  }

  public final long resume() {
    return getState().resume();
  }

  public final long elapsed() {
    return elapsed;
  }

  public final double elapsedInMillis() {
    return nanoToMillis(elapsed());
  }

  /**
   * Converts nanoseconds to milliseconds, e.g. 2,500,000 ns * 1e-6 = 2.5 ms.
   */
  private static double nanoToMillis(long nanoseconds) {
    return nanoseconds * SHIFT_MICRO;
  }
  
  /**
   * State while the timer is stopped; starting from here resets the timer.
   */
  private final Stopped STOPPED = new Stopped();
  /**
   * State while the timer is running.
   */
  private final Running RUNNING = new Running();
  /**
   * State while the timer is paused.
   */
  private final Paused PAUSED = new Paused();

  /**
   * Current state of timer.
   */
  private TimerState currentState = STOPPED;

  /**
   * Set current state.
   * 
   * @param newState
   *          The new state you want to switch to.
   */
  private final void setState(TimerState newState) {
    currentState = newState;
  }

  /**
   * Returns current state of this timer.
   * 
   * @return State The current state.
   */
  private final TimerState getState() {
    return currentState;
  }

  /**
   * Requires all states to work under the same interface as well instead of
   * over- or underflowing to the wrong state. Inherited by states of this timer
   * to allow easy switching between all states.
   */
  private abstract class TimerState {
    abstract long start();

    abstract long stop();

    abstract long pause();

    abstract long resume();
  }

  private class Stopped extends TimerState {

    @Override
    long start() {
      setState(RUNNING);
      start = System.nanoTime();
      stop = start;
      elapsed = 0;
      return start;
    }

    @Override
    long pause() {
      return 0;
    }

    @Override
    long resume() {
      return 0;
    }

    /**
     * Repeated stop returns the timestamp of the last stop without touching elapsed.
     */
    @Override
    long stop() {
      return stop;
    }
  }

  private class Running extends TimerState {

    @Override
    long pause() {
      setState(PAUSED);
      stop = System.nanoTime();
      // Elapsed is summed per running stretch, so time spent paused is never counted.
      elapsed += stop - start;
      return stop;
    }

    @Override
    long resume() {
      return 0;
    }

    @Override
    long start() {
      return 0;
    }

    @Override
    long stop() {
      setState(STOPPED);
      stop = System.nanoTime();
      elapsed += stop - start;
      return stop;
    }
  }

  private class Paused extends TimerState {

    @Override
    long pause() {
      return 0;
    }

    @Override
    long resume() {
      setState(RUNNING);
      start = System.nanoTime();
      return start;
    }

    @Override
    long start() {
      return 0;
    }

    /**
     * Nothing is added to elapsed here, because the running stretch was already counted when
     * pausing.
     */
    @Override
    long stop() {
      setState(STOPPED);
      stop = System.nanoTime();
      return stop;
    }
  }
}
