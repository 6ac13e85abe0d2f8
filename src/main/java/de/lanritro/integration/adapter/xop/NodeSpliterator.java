/*
 * Adapts a XOM Nodes list, such as an XPath query result, to a sequential Stream by walking its
 * indexes in order without splitting.
 */
package de.lanritro.integration.adapter.xop;

import de.lanritro.Copyright;

import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import nu.xom.Node;
import nu.xom.Nodes;

@Copyright("Copyright by Example Vendor. All rights reserved.")
public class NodeSpliterator implements Spliterator<Node>{
	
	private Nodes nodes;
	
	public static Stream<Node> stream(Nodes nodes){
		return StreamSupport.stream(new NodeSpliterator(nodes), false);
	}
	
	/**
	 * Index of the next node to hand out; estimateSize counts the nodes from here to the end.
	 */
	private int currentPos = 0;
	
	/**
	 * Spliterator for nu.xom.Nodes.
	 * Does not support splitting. Characteristics: NONNULL | SIZED | ORDERED
	 * 
	 * @param nodes the nodes to iterate over
	 */
	public NodeSpliterator(Nodes nodes) {
		this.nodes = nodes;
	}

	@Override
	public boolean tryAdvance(Consumer<? super Node> action) {
		if(currentPos < nodes.size()) {
			action.accept(nodes.get(currentPos++));
			return true;
		}
		return false;
	}

	@Override
	public Spliterator<Node> trySplit() {
		return null;
	}
	
	@Override
	public long estimateSize() {
		return nodes.size()-currentPos;
	}
	
	@Override
	public int characteristics() {
		return Spliterator.NONNULL | Spliterator.SIZED | Spliterator.ORDERED;
	}
}
