/*
 * Receives one package of name/value pairs; implementations form a forwarding chain.
 */
package de.lanritro.integration.starter.nagios;

import java.util.List;

public interface PackageHandler {

	void handle(List<NameValue> list);

}
