/*
 * Evaluates a condition against the placeholder map of the current engine context instead of an
 * action status. When the key is present, result delegates to ConditionType.evaluate, with the
 * configured value as the first argument and the placeholder value as the second. When the key is
 * absent, only the equality operators can be true, depending on whether value is null.
 */
package de.lanritro.integration.engine;

import de.lanritro.integration.adapter.core.ProcessContext;
import de.lanritro.integration.engine.context.api.EngineContext;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Placeholder Condition to evaluate placeholder value to the given condition.
 */
public class WorkflowPlaceholderCondition extends WorkflowCondition implements Serializable {

  private static final long serialVersionUID = 8626691998631630343L;

  private final String key;
  private final String value;
  private final ConditionType type;
  private final String operation;

  public WorkflowPlaceholderCondition(String key, String value, String operation, ConditionType type) {
    super(null, null);
    this.key = key;
    this.value = value;
    this.operation = operation;
    this.type = type;
  }

  @Override
  public boolean result() {
    final Map<String, String> placeholders = getPlaceholders();
    if ( placeholders.containsKey(key) ) {
      // Argument order matters for STRING contains, startsWith and endsWith: the placeholder value
      // is searched for the configured value.
      return type.evaluate(value, operation, placeholders.get(key));
    }
    // A missing key counts as null: "=" is true only for a null value, "!=" and "<>" only for a
    // non-null one, and anything else is false.
    switch ( operation ) {
    case "!=":
    case "<>":
      return value != null;

    case "=":
      return value == null;

    default:
      return false;
    }
  }

  Map<String, String> getPlaceholders() {
    final EngineContext engineContext = ProcessContext.getEngineContext();
    // Without an engine context the map is empty, so every key counts as missing.
    if ( engineContext == null ) {
      return new HashMap<>();
    }
    return engineContext.getPlaceholders();
  }
}
