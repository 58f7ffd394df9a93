/*
 * Static text helpers for display strings: truncate fits text to a fixed length for labels, and
 * capitalizeWords upper-cases word starts.
 */
package com.evrolin.extensions;

public class StringEx {
	/**
	 * Longest text truncate returns; longer text is cut to fit with "..." at its end.
	 */
	private static final int MAX_LENGTH = 30;

	/**
	 * Text for a label: null gives "", text longer than MAX_LENGTH is cut and ends in "...".
	 */
	public static String truncate(String text) {
		if (text == null) {
			return "";
		}
		if (text.length() > MAX_LENGTH) {
			// Keeps MAX_LENGTH - 3 characters so the result, with its three dots, is exactly
			// MAX_LENGTH long: a 40-character text gives 27 characters plus "...", 30 in all.
			return text.substring(0, MAX_LENGTH - 3) + "...";
		}
		return text;
	}

	/**
	 * Upper-cases the first letter of each space-separated word and leaves the rest as it is:
	 * "2 days" gives "2 Days", "Stock #: ab12" gives "Stock #: Ab12".
	 */
	public static String capitalizeWords(String text) {
		char[] chars = text.toCharArray();
		boolean wordStart = true;
		for (int i = 0; i < chars.length; i++) {
			// Any whitespace starts a new word, not only a space, so a tab or a line break does
			// too.
			if (Character.isWhitespace(chars[i])) {
				wordStart = true;
			} else if (wordStart) {
				chars[i] = Character.toUpperCase(chars[i]);
				wordStart = false;
			}
		}
		return new String(chars);
	}
}
