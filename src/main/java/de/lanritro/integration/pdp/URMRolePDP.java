/*
 * Variant of the permission decider that works on role principals and names each expression
 * variable by the role's displayName instead of object_type:action; a role without displayName
 * never sets a variable, but it still counts when the action is blank.
 */
package de.lanritro.integration.pdp;

import de.lanritro.Copyright;
import de.lanritro.jaas_support.HasAttributes;

import java.security.Principal;
import java.util.Optional;

@Copyright(value = "Copyright by Example Corp. All rights reserved.")
public class URMRolePDP extends URMPermissionPDP {

  @Override
  protected boolean isPermission(Principal p) {
    return "de.lanritro.jaas.principal.RolePrincipal".equals(p.getClass().getName());
  }

  @Override
  protected Optional<String> createVariableName(HasAttributes attributes) {
    if (attributes.getAttributeMap().get("displayName") != null) {
      return Optional.of((String) attributes.getAttributeMap().get("displayName"));
    } else {
      return Optional.empty();
    }
  }

}
