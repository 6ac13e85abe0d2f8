/*
 * Defines the lifecycle contract between the adapter framework and one adapter: init with status
 * and action id, the configuration bean to fill, and cleanup. The three-argument init delegates to
 * the two-argument one by default, so most adapters implement only the shorter form.
 */
package de.lanritro.integration.adapter.core;

import de.lanritro.x4.server.project.ProjectExplorer;

/**
 * An adapter of the adapter framework. AdapterFramework creates it, configures its configuration bean (setters, or all
 * parameters for a Map bean), calls init, runs the action (ActionExecutor: an {@code @AdapterOperation} method, a
 * do&lt;Action&gt; method or execute) and then cleanup.
 */
public interface Adapter
{
  /**
   * Hands the adapter its status object and the id of this execution.
   */
  void init(Status status, long actionId) throws AdapterException;

  /**
   * Called by AdapterFramework with the project explorer of the running process; adapters that do not need it get
   * {@link #init(Status, long)}.
   */
  default void init(Status status, long actionId, ProjectExplorer projectExplorer) throws AdapterException
  {
    // The project explorer is dropped here; an adapter that needs it must override this overload.
    init(status, actionId);
  }

  /**
   * The object that receives the action's parameters, or null for none.
   */
  Object getConfigurationBean();

  void cleanup() throws AdapterException;
}
