/*
 * Escapes text for XML and forwards JavaScript unescaping to Commons Lang StringEscapeUtils.
 */
package com.garvanix.common.str;

import org.apache.commons.lang.StringEscapeUtils;

public class ZStringUtils {

	public static String unescapeJavaScript(String s) {
		return StringEscapeUtils.unescapeJavaScript(s);
	}

	/**
	 * Escapes &amp; &lt; &gt; and, when quotes is true, " and '.
	 */
	public static String escapeXML(String s, boolean quotes) {
		// Null passes through as null.
		if (s == null) {
			return null;
		}
		// One pass over the input, so the '&' of an emitted entity is never escaped again.
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				// Quotes need escaping inside attribute values delimited by the same character.
				sb.append(quotes ? "&quot;" : "\"");
				break;
			case '\'':
				sb.append(quotes ? "&apos;" : "'");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
