/*
 * Fixed set of parameter data types, each paired with the lower-case label written into
 * definitions. Use getLabel rather than name(), which returns the upper-case constant.
 */
package de.lanritro.integration.adapter.core;

/**
 * Data type of an adapter parameter (see AdapterParameter). The label is the data type written into adapter definitions,
 * e.g. "array" for a parameter with a list of allowed values.
 */
public enum AdapterParameterDataType
{
  STRING("string"),
  BOOLEAN("boolean"),
  INTEGER("integer"),
  ARRAY("array"),
  PASSWORD("password");

  private final String label;

  AdapterParameterDataType(String label)
  {
    this.label = label;
  }

  public String getLabel()
  {
    return label;
  }
}
