package com.galvedor.text;

/**
 * Escapes texts for HTML.
 */
public final class HTMLUtilities {

	private HTMLUtilities() {}

	/**
	 * Escapes a text for an HTML attribute value or element text: {@code & < > " '}.
	 * @return the escaped text, "" for null.
	 */
	public static String escapeTagValueString(String text) {
		return escapeString(text, false).replace("'", "&#39;");
	}

	/**
	 * Escapes a text for HTML element text: {@code & < > "}, and the line breaks when asked.
	 * @param lineBreaks whether each line break ("\n", "\r\n" or "\r") becomes a {@code <br>}.
	 * @return the escaped text, "" for null.
	 */
	public static String escapeString(String text, boolean lineBreaks) {
		if (text == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0, len = text.length(); i < len; i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\r':
			case '\n':
				if (lineBreaks) {
					sb.append("<br>");
					if (c == '\r' && i + 1 < len && text.charAt(i + 1) == '\n') {
						i++;
					}
					break;
				}
				sb.append(c);
				break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
