/*
 * STAND-IN for de.lanritro.jaas_support.HasAttributes of the maker's sign-in library (de.lanritro.jaas_support, which no package
 * registry serves): only the members this project calls, written from its callers.
 */
package de.lanritro.jaas_support;

import java.util.Map;

/**
 * A principal of the sign-in service that carries named attributes (for example module,
 * object_type and action of a permission, or displayName of a role).
 */
public interface HasAttributes {

	Map<String, String> getAttributeMap();
}
