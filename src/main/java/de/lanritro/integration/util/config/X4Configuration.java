/*
 * Answers configuration keys by turning them into XPath on one dom4j document that nothing here
 * changes. getValue, getValues, getBoolean and get all go through toXPath, and getIterator walks
 * the element tree to produce dotted keys in the form toXPath reads back.
 */
package de.lanritro.integration.util.config;

import de.lanritro.Copyright;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * The server configuration read from X4config.xml. A key is either a dotted element path, where
 * x4.cache.engine.builderClass means the element /x4/cache/engine/builderClass, or an XPath
 * starting with "/" such as /x4/pdp/class.
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class X4Configuration {
	private final Document document;

	X4Configuration(Document document) {
		this.document = document;
	}

	private static String toXPath(String key) {
		// Dots become slashes only for keys without a leading "/", so a dotted key cannot name an
		// element whose name contains a dot; an XPath key can also select attributes, as in
		// "/x4/pdp/@class".
		return key.startsWith("/") ? key : "/" + key.replace('.', '/');
	}

	private List<Node> select(String key) {
		return document.selectNodes(toXPath(key));
	}

	/**
	 * Returns the trimmed text of the first node for the key, or null when there is none. An
	 * empty element gives "".
	 */
	public String getValue(String key) {
		Node node = document.selectSingleNode(toXPath(key));
		return node == null ? null : node.getText().trim();
	}

	/**
	 * Returns the trimmed texts of all nodes for the key in document order; empty when there is
	 * none.
	 */
	public List<String> getValues(String key) {
		List<String> values = new ArrayList<>();
		for (Node node : select(key)) {
			values.add(node.getText().trim());
		}
		return values;
	}

	/**
	 * True when the value is "true" or "on" in any case; an absent key gives false.
	 */
	public boolean getBoolean(String key) {
		String value = getValue(key);
		// equalsIgnoreCase gives false for null, which is how an absent key ends up false; "yes"
		// or "1" are false as well.
		return "true".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value);
	}

	/**
	 * Returns the first element for the key, if any.
	 */
	public Optional<Element> get(String key) {
		// Nodes that are not elements, such as attributes selected by an XPath key, are skipped.
		return select(key).stream().filter(Element.class::isInstance).map(Element.class::cast).findFirst();
	}

	/**
	 * Iterates the dotted keys of all elements that have no child elements, in document order; a
	 * repeated element gives its key once.
	 */
	public Iterator<String> getIterator() {
		Set<String> keys = new LinkedHashSet<>();
		// Keys start with the root name, so <x4><pdp><class/></pdp></x4> yields "x4.pdp.class"; a
		// root with no children yields just its own name.
		collectKeys(document.getRootElement(), document.getRootElement().getName(), keys);
		return keys.iterator();
	}

	private static void collectKeys(Element element, String key, Set<String> keys) {
		List<Element> children = element.elements();
		if (children.isEmpty()) {
			keys.add(key);
		}
		for (Element child : children) {
			collectKeys(child, key + "." + child.getName(), keys);
		}
	}
}
