/*
 * Static factory for pairs; the pair constructor is package-private, so code outside this package
 * creates pairs only through of.
 */
package de.lanritro.integration.util;

/**
 * Factory for tuples.
 */
public class Tupel {

	private Tupel() {
	}

	public static <A, B> Tupel2<A, B> of(A first, B second) {
		return new Tupel2<>(first, second);
	}
}
