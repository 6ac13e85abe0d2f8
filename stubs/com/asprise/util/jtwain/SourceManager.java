/*
 * STAND-IN for com.asprise.util.jtwain.SourceManager of asprise JTwain (TWAIN scanner access, not served by a package
 * registry): only the members this project calls. There is no TWAIN driver or scanner here: the manager has one local
 * source (see Source). closeSourceManager drops the manager; the next instance() opens a new one with a new source.
 */
package com.asprise.util.jtwain;

public class SourceManager {

	private static SourceManager instance;

	private final Source defaultSource = new Source();

	private SourceManager() {
	}

	public static synchronized SourceManager instance() {
		if (instance == null) {
			instance = new SourceManager();
		}
		return instance;
	}

	public static synchronized void closeSourceManager() {
		instance = null;
	}

	public Source getDefaultSource() {
		return defaultSource;
	}
}
