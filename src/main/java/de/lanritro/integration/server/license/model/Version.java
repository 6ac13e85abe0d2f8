/*
 * Parses a dotted version string once into an int array and prints it back from that array.
 */
package de.lanritro.integration.server.license.model;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * A version of one or more dot-separated non-negative numbers, e.g. "7" or "7.2.1". Text of any
 * other form throws IllegalArgumentException. toString gives the numbers joined with dots.
 */
public class Version {
	private final int[] parts;

	public Version(String version) {
		if (version == null || !version.matches("\\d+(\\.\\d+)*")) {
			throw new IllegalArgumentException("not a version: " + version);
		}
		// Leading zeros are lost, e.g. "007.1" is stored as 7 and 1 and prints as "7.1"; a part
		// too large for int makes parseInt throw NumberFormatException, itself an
		// IllegalArgumentException.
		this.parts = Arrays.stream(version.split("\\.")).mapToInt(Integer::parseInt).toArray();
	}

	@Override
	public String toString() {
		return Arrays.stream(parts).mapToObj(Integer::toString).collect(Collectors.joining("."));
	}
}
