/*
 * Holds the charset constant used across the MIME multipart code; the class is final and has no
 * instances.
 */
package de.lanritro.integration.adapter.mimemultipart;

import de.lanritro.Copyright;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Shared settings of the MIME multipart code.
 */
@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public final class Adapter {

	/**
	 * Charset for header lines and boundaries: ISO-8859-1 maps every byte to one char and back, so
	 * no byte is lost when header bytes become text.
	 */
	public static final Charset ENCODING = StandardCharsets.ISO_8859_1;

	/**
	 * Constants only; never instantiated.
	 */
	private Adapter() {
	}
}
