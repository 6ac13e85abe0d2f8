/*
 * Renders the stored validation result as log text. It reads the valid attribute and puts each
 * error child on its own line.
 */
package de.lanritro.integration.util.validator;

import de.lanritro.integration.util.dom4j.DOM4jUtils;

import org.dom4j.Element;

/**
 * Turns the validation element written by {@link ConfigChecker} into text for the log.
 */
public class XML2PlainText {

	private XML2PlainText() {
	}

	/**
	 * "Process is valid." or "Process is invalid:" followed by one line per error. An element
	 * that is no validation element gives its text.
	 */
	public static String validation2plainText(Element validation) {
		if (!ConfigChecker.VALIDATION.equals(validation.getName())) {
			return validation.getText();
		}
		// Only an explicit "false", in any case, counts as invalid. A missing or other value reads
		// as valid, and any error children are then ignored.
		if (!"false".equalsIgnoreCase(validation.attributeValue("valid"))) {
			return "Process is valid.";
		}
		StringBuilder text = new StringBuilder("Process is invalid:");
		for (Element error : DOM4jUtils.elements(validation, ConfigChecker.ERROR)) {
			// E.g. "Process is invalid:", then a new line " - Action 3 has no Module."
			text.append(System.lineSeparator()).append(" - ").append(error.getText());
		}
		return text.toString();
	}
}
