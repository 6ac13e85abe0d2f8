/*
 * Immutable snapshot taken when a process or step starts: where it runs (callstack and host),
 * when, how large its input is and its status. AfterExecution keeps a reference to it to compute
 * the duration.
 */
package de.lanritro.x4.core.api.profiling.beans;

import de.lanritro.x4.core.api.profiling.ProcessStatus;

import java.io.Serializable;
import java.time.ZonedDateTime;

/**
 * Sent to the profilers before a process or process step runs.
 */
public class BeforeExecution implements Serializable {

  private static final long serialVersionUID = 3592730119864117542L;

  private final ProcessProfilingCallstack callstack;
  private final ZonedDateTime timestamp;
  /**
   * The caller supplies this value; ServerInformation.getHostName gives the cached local name.
   */
  private final String hostName;
  private final int inputSize;
  private final ProcessStatus processStatus;

  /**
   * @param inputSize size of the input document in bytes, 0 without input
   */
  public BeforeExecution(final ProcessProfilingCallstack callstack, final ZonedDateTime timestamp, final String hostName, final int inputSize,
      final ProcessStatus processStatus) {
    this.callstack = callstack;
    this.timestamp = timestamp;
    this.hostName = hostName;
    this.inputSize = inputSize;
    this.processStatus = processStatus;
  }

  public ProcessProfilingCallstack getCallstack() {
    return callstack;
  }

  public ZonedDateTime getTimestamp() {
    return timestamp;
  }

  public String getHostName() {
    return hostName;
  }

  public int getInputSize() {
    return inputSize;
  }

  public ProcessStatus getProcessStatus() {
    return processStatus;
  }

  @Override
  public String toString() {
    // The callstack's toString includes the whole chain of calling processes.
    return "BeforeExecution [" + callstack + ", " + timestamp + ", host=" + hostName + ", input=" + inputSize + ", " + processStatus + "]";
  }
}
