/*
 * Carries a permission as three fixed attributes in an unmodifiable map, and names itself by
 * object type and action: ("m", "doc", "read") gives the name "doc:read".
 */
package de.lanritro.jaas.principal;

import de.lanritro.jaas_support.HasAttributes;

import java.security.Principal;
import java.util.Map;

/**
 * Test double of the sign-in service's permission principal: the PDP knows it by this exact class name and reads its
 * attributes module, object_type and action.
 */
public class PermissionPrincipal implements Principal, HasAttributes {

	private final Map<String, String> attributes;

	public PermissionPrincipal(String module, String objectType, String action) {
		// Map.of throws NullPointerException for a null value, so all three arguments must be
		// non-null.
		this.attributes = Map.of("module", module, "object_type", objectType, "action", action);
	}

	@Override
	public String getName() {
		return attributes.get("object_type") + ":" + attributes.get("action");
	}

	@Override
	public Map<String, String> getAttributeMap() {
		return attributes;
	}
}
