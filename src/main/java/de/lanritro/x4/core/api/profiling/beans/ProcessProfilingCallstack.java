/*
 * Immutable node in a chain of execution locations. Each node points to the caller's node through
 * parent, which is null at the top, so nested process calls form a linked list from innermost to
 * outermost. toString walks that chain recursively and prints the outermost caller first.
 */
package de.lanritro.x4.core.api.profiling.beans;

import java.io.Serializable;
import java.util.UUID;

/**
 * Where a profiled execution happens: the process instance and path, the action, the executor
 * ("engine"), the module (for a whole process: the process path) and its label (for a whole
 * process: the file name), and the callstack of the calling process, if any.
 */
public class ProcessProfilingCallstack implements Serializable {

  private static final long serialVersionUID = -8350196519478331452L;

  private final UUID processInstanceId;
  private final String processPath;
  private final int actionId;
  private final String executor;
  private final String module;
  private final String label;
  /**
   * A reference, not a copy, so callstacks of sibling calls can share one parent object.
   */
  private final ProcessProfilingCallstack parent;

  public ProcessProfilingCallstack(final UUID processInstanceId, final String processPath, final int actionId, final String executor,
      final String module, final String label, final ProcessProfilingCallstack parent) {
    this.processInstanceId = processInstanceId;
    this.processPath = processPath;
    this.actionId = actionId;
    this.executor = executor;
    this.module = module;
    this.label = label;
    this.parent = parent;
  }

  public UUID getProcessInstanceId() {
    return processInstanceId;
  }

  public String getProcessPath() {
    return processPath;
  }

  public int getActionId() {
    return actionId;
  }

  public String getExecutor() {
    return executor;
  }

  public String getModule() {
    return module;
  }

  public String getLabel() {
    return label;
  }

  /**
   * @return the callstack of the calling process, null for a start process
   */
  public ProcessProfilingCallstack getParent() {
    return parent;
  }

  @Override
  public String toString() {
    // E.g. a parent printing "/main#2 M (main.xml)" and this node with path "/sub", action 5,
    // module "N" and label "L" give "/main#2 M (main.xml) > /sub#5 N (L)".
    return (parent == null ? "" : parent + " > ") + processPath + "#" + actionId + " " + module + " (" + label + ")";
  }
}
