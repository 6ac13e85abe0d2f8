/*
 * Immutable pair whose package-private fields are read directly by classes of this package, with
 * no getters.
 */
package de.lanritro.integration.starter.nagios;

/**
 * One line of the nagios data stream, split into name and value ("name=value" or "NAME: value").
 * The value is null for a line without a separator, e.g. the package header "213:".
 */
public class NameValue {

	final String name;

	final String value;

	public NameValue(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
