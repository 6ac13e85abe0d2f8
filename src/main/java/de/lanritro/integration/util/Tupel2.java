/*
 * Holds two values in final fields; equals and hashCode are not overridden, so two pairs with
 * equal parts are still different objects, and the referenced objects themselves can change.
 */
package de.lanritro.integration.util;

/**
 * An immutable pair, made with {@link Tupel#of(Object, Object)}.
 */
public class Tupel2<A, B> {

	private final A first;

	private final B second;

	Tupel2(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}
}
