package com.valdatra.util;

import org.apache.struts.util.ResponseUtils;

/**
 * HTML helpers for values written into pages.
 */
public class HtmlUtil {

	/**
	 * Escapes the characters that are special in HTML text and attribute values; null gives null.
	 */
	public static String escapeHtml(String text) {
		if (text == null)
			return null;
		return ResponseUtils.filter(text);
	}
}
