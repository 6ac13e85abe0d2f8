/*
 * Serializable string map filled by add and read by get; a key added twice keeps the later value,
 * and an unknown key reads as null.
 */
package de.lanritro.integration.server.management.iftable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Plain-text copy of the cells of Row, keyed "<index>.<column>" as there.
 */
public class RowProxy implements Serializable {
	private static final long serialVersionUID = -5839107622130979113L;
	private final Map<String, String> map = new HashMap<String, String>();

	public void add(String key, String value) {
		map.put(key, value);
	}

	public String get(String key) {
		return map.get(key);
	}
}
