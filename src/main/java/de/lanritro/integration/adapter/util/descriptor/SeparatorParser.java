package de.lanritro.integration.adapter.util.descriptor;

/**
 * Diese Klasse ist für das Parsen von Separatoren verantwortlich.
 *
 */
public class SeparatorParser {
	/**
	 * Parst die übergebene Separatorstring und liefert einen Separatorstring,
	 * wobei vor den bekannten Steuerzeichen ein &quot;\&quot; stehen kann.
	 * 
	 * @param separator
	 * 			der zu parsende Separatorstring
	 * @return der geparste Separatorstring, wobei vor den bekannten
	 * 			Steuerzeichen ein &quot;\&quot; stehen kann.
	 */
	public static String parse(String separator) {
		// Only the exact backslash forms of \n and \r\n are translated; anything else, other
		// escapes included, is returned unchanged. A null argument throws NullPointerException.
		if (separator.equals("\\n")) {
			return "\n";
		} else if (separator.equals("\\r\\n")) {
			return "\r\n";
		} else {
			return separator;
		}
	}
}
