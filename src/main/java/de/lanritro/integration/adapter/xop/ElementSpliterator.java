/*
 * Adapts a XOM Elements list to a sequential Stream by walking its indexes from first to last. It
 * never splits, so stream processing stays on one thread.
 */
package de.lanritro.integration.adapter.xop;

import de.lanritro.Copyright;

import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import nu.xom.Element;
import nu.xom.Elements;

@Copyright("Copyright by Example Vendor. All rights reserved.")
public class ElementSpliterator implements Spliterator<Element>{
	
	private Elements elements;
	
	public static Stream<Element> stream(Elements elements){
		return StreamSupport.stream(new ElementSpliterator(elements), false);
	}
	
	/**
	 * Index of the next element to hand out; estimateSize reports how many remain after it.
	 */
	private int currentPos = 0;
	
	/**
	 * Spliterator for nu.xom.Elements.
	 * Does not support splitting. Characteristics: NONNULL | SIZED | ORDERED
	 * 
	 * @param elements the elements to iterate over
	 */
	public ElementSpliterator(Elements elements) {
		this.elements = elements;
	}

	@Override
	public boolean tryAdvance(Consumer<? super Element> action) {
		if(currentPos < elements.size()) {
			action.accept(elements.get(currentPos++));
			return true;
		}
		return false;
	}

	@Override
	public Spliterator<Element> trySplit() {
		// Returning null means the stream is never divided, even when parallel processing is
		// requested.
		return null;
	}
	
	@Override
	public long estimateSize() {
		return elements.size()-currentPos;
	}
	
	@Override
	public int characteristics() {
		return Spliterator.NONNULL | Spliterator.SIZED | Spliterator.ORDERED;
	}
}
