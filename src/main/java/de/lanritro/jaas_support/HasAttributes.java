package de.lanritro.jaas_support;

import java.util.Map;

/**
 * A principal of the sign-in service that carries named attributes (for example module,
 * object_type and action of a permission, or displayName of a role).
 */
public interface HasAttributes {

	Map<String, String> getAttributeMap();
}
