// Stand-in for pt.ipb.agentapi.Str of the IPB SNMP agent API (no package registry serves it).
package pt.ipb.agentapi;

import java.nio.charset.StandardCharsets;

/** Converts between Java strings (UTF-8) and OctetString values. */
public class Str {

	private final String text;

	public Str(String text) {
		if (text == null) {
			throw new NullPointerException("text");
		}
		this.text = text;
	}

	public Var toVar() {
		return new OctetString(text.getBytes(StandardCharsets.UTF_8));
	}

	public static String toString(OctetString value) {
		return new String(value.getBytes(), StandardCharsets.UTF_8);
	}
}
