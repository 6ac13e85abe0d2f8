/*
 * STAND-IN for com.asprise.util.jtwain.lowlevel.ItemTypeInteger of asprise JTwain (TWAIN scanner access, not served by a
 * package registry): only the members this project calls. An integer item of a capability value: its TWAIN item type
 * (TWTY_*, e.g. 6 = TWTY_BOOL) and its value.
 */
package com.asprise.util.jtwain.lowlevel;

public class ItemTypeInteger {

	private final int type;
	private final long value;

	public ItemTypeInteger(int type, long value) {
		this.type = type;
		this.value = value;
	}
}
