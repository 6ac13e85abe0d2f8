/*
 * STAND-IN for com.asprise.util.jtwain.lowlevel.ValueContainerOneValue of asprise JTwain (TWAIN scanner access, not
 * served by a package registry): only the members this project calls. A capability value holding one item (TW_ONEVALUE).
 */
package com.asprise.util.jtwain.lowlevel;

public class ValueContainerOneValue {

	private final ItemTypeInteger item;

	public ValueContainerOneValue(ItemTypeInteger item) {
		this.item = item;
	}
}
