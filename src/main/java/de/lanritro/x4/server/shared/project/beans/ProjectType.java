package de.lanritro.x4.server.shared.project.beans;

/**
 * The kind of a project.
 */
public enum ProjectType {
  /** integration processes */
  ESB,
  /** business processes */
  BPM,
  /** a native adapter */
  ADAPTER
}
