package de.lanritro.integration.adapter.util.common;

/**
 * List of all available Actions.
 */
public enum Action
{
  /**
   * AdapterConnector maps the action strings "send", "receive" and "list" onto these values.
   */
  RECEIVE, SEND, BROWSE;
}
