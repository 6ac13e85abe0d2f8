package de.lanritro.integration.pdp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.pdp.PDP.ResponseType;
import de.lanritro.jaas.principal.PermissionPrincipal;

import java.security.Principal;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

import javax.security.auth.Subject;

import org.junit.jupiter.api.Test;

/**
 * The PDP of the REST access check: without /x4/pdp/class in X4config.xml the permission PDP decides over the
 * permissions the subject holds for the application's module, also as members of group principals.
 */
class PDPRulesTest {

	/** A group principal as login modules give them: its members() are the principals of the group. */
	public static class RoleGroup implements Principal {
		private final List<Principal> members;

		RoleGroup(Principal... members) {
			this.members = List.of(members);
		}

		@Override
		public String getName() {
			return "Roles";
		}

		public Enumeration<Principal> members() {
			return Collections.enumeration(members);
		}
	}

	private static ResponseType decide(String application, String action, Principal... principals) {
		Subject subject = new Subject(false, Set.of(principals), Set.of(), Set.of());
		return PDPFactory.get().authorizationRequest(application, action, new PDP.Context(subject)).type;
	}

	@Test
	void permissionPdpDecidesOverHeldPermissions() {
		assertTrue(PDPFactory.get() instanceof URMPermissionPDP);
		PermissionPrincipal read = new PermissionPrincipal("orders", "order", "read");
		PermissionPrincipal write = new PermissionPrincipal("orders", "order", "write");

		assertEquals(ResponseType.ALLOW, decide("orders", "order:read", read));
		assertEquals(ResponseType.DENY, decide("orders", "order:write", read));
		// & and | with parentheses; names next to each other need both
		assertEquals(ResponseType.DENY, decide("orders", "order:read & order:write", read));
		assertEquals(ResponseType.ALLOW, decide("orders", "order:read&order:write", read, write));
		assertEquals(ResponseType.ALLOW, decide("orders", "order:write | order:read", read));
		assertEquals(ResponseType.ALLOW, decide("orders", "(order:write | order:read) & order:read", read));
		assertEquals(ResponseType.DENY, decide("orders", "order:write order:read", read));
		// names with the same string hash code stay apart
		assertEquals(ResponseType.DENY, decide("orders", "order:BB", new PermissionPrincipal("orders", "order", "Aa")));
		// a permission of another module does not count; a null application matches every module
		assertEquals(ResponseType.DENY, decide("billing", "order:read", read));
		assertEquals(ResponseType.ALLOW, decide(null, "order:read", read));
		// a blank action needs any permission of the module
		assertEquals(ResponseType.ALLOW, decide("orders", " ", write));
		assertEquals(ResponseType.DENY, decide("billing", null, write));
		// no subject principals: denied; a malformed expression: error
		assertEquals(ResponseType.DENY, decide("orders", "order:read"));
		assertEquals(ResponseType.ERROR, decide("orders", "order:read &", read));
	}

	@Test
	void permissionsCountAsMembersOfNestedGroups() {
		PermissionPrincipal read = new PermissionPrincipal("orders", "order", "read");
		assertEquals(ResponseType.ALLOW, decide("orders", "order:read", new RoleGroup(new RoleGroup(read))));
		assertEquals(ResponseType.DENY, decide("orders", "order:read", new RoleGroup()));
	}
}
