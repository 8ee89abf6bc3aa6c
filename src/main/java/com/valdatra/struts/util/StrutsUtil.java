package com.valdatra.struts.util;

import com.valdatra.util.Config;
import com.valdatra.util.Util;

import java.util.Iterator;
import java.util.Vector;

import javax.servlet.jsp.PageContext;

import org.apache.log4j.Logger;

/**
 * <p>
 * Utility class for common Struts indexed property conversion methods. In Struts
 * you can access collection items in JSP EL like this:
 * </p>
 * 
 * <pre>
 *   items[100].count
 * </pre>
 * 
 * <p>
 * But if the index has to come from a page variable then this can be used:
 * </p>
 * 
 * <pre>
 *  items{i}.count
 * </pre>
 * 
 * <p>
 * This utility handles both literal and variable indexes.
 * </p>
 * 
 */
public class StrutsUtil {

	private static Logger	m_log	= null;
	
	static {
		// The config is loaded before a logger is taken from it.
		Config.getInstance();
		m_log = Config.getLogger(StrutsUtil.class);
	}

	/**
	 * <p>
	 * Replace any page variable between braces, like {i}, with its value;
	 * numeric indexes like {100} are kept as they are.
	 * </p>
	 */
	public static String convertPropertyNameToFormName(PageContext pageContext, String propertyName) {

		// Short-circuit if we find no {}
		int firstBrace = propertyName.indexOf("{");
		if (firstBrace < 0) return propertyName;

		// Loop through any braces
		int currentIndex = 0;
		StringBuffer results = new StringBuffer();
		while (firstBrace > -1) {

			// Add everything up to the first {
			results.append(propertyName.substring(currentIndex, firstBrace));

			// Copy in the contents of the {}, minus any embedded page variables
			int secondBrace = propertyName.indexOf("}", firstBrace + 1);
			// Each "{" needs a matching "}" after it.
			String counter = propertyName.substring(firstBrace + 1, secondBrace);
			results.append("{");
			// Integer contents are copied unchanged; anything else is read as a page-scope
			// attribute, and a missing attribute appends the text "null".
			if (Util.toInteger(counter, null) == null) {
				// Concatenation turns the attribute into a String
				String counterValue = pageContext.getAttribute(counter) + "";
				m_log.debug("Counter: " + counterValue);
				results.append(counterValue);
			}
			else {
				results.append(counter);
			}
			results.append("}");

			// Preserve the pointer
			currentIndex = secondBrace + 1;

			// Keep looking for more braces
			firstBrace = propertyName.indexOf("{", currentIndex);
		}

		// Copy everything to the end of the string
		results.append(propertyName.substring(currentIndex));

		return results.toString();
	}

	/**
	 * Text is split on spaces, then on newlines, so words are limited without losing line breaks;
	 * a maxWordLength of -1 disables splitting and leaves only the URL wrapping.
	 */
	public static String limitMaxWordLength(String text, int maxWordLength, boolean wikiEscapeURL) {

		// Precondition of NULL
		if (text == null) return "";

		// Loop through the entire text, and cut up any words longer than
		// maxWordLength chars
		Vector results = new Vector();
		Vector parts = Util.split(" ", text);
		Iterator partIterator = parts.iterator();
		while (partIterator.hasNext()) {
			String part = (String) partIterator.next();

			// Preserve new lines
			if (part.indexOf("\n") < 0) results.add(limitMaxWordLengthHelper(part, maxWordLength,
					wikiEscapeURL));
			else {
				// Handle each line separately
				Vector subResults = new Vector();

				Vector lineParts = Util.split("\n", part);
				Iterator lineIterator = lineParts.iterator();
				while (lineIterator.hasNext()) {
					String line = (String) lineIterator.next();
					subResults.add(limitMaxWordLengthHelper(line, maxWordLength, wikiEscapeURL));
				}
				results.add(Util.join("\n", subResults));
			}
		}

		return Util.join(" ", results);
	}


	protected static String limitMaxWordLengthHelper(String part, int maxWordLength, boolean wikiEscapeURL) {
		// A part containing "http" in any case is wrapped as a wiki link "[url label]" instead of
		// being split; parts already containing "[http" are returned as they are.
		if (wikiEscapeURL && part.toLowerCase().indexOf("http") > -1) {
			// Escape the line so any link with a long URL won't overflow a DIV
			// Short circuit the wiki escape if they already put one in
			if (part.toLowerCase().indexOf("[http") > -1) {
				// Already wiki escaped
				return part;
			}
			else {
				String subPart = part;
				if (maxWordLength > -1 && part.length() > maxWordLength) {
					int cutOff = maxWordLength;
					// Three characters are kept free for "..." when the limit allows, e.g. a limit
					// of 10 keeps 7 characters plus "..."; at 3 or less the full limit is kept and
					// the ellipsis goes past it.
					if (cutOff > 3) cutOff -= 3;
					subPart = part.substring(0, cutOff) + "...";
				}
				String wikiHtml = "[" + part + " " + subPart + "]";
				return wikiHtml;
			}
		}

		// Short circuit
		if (!(maxWordLength > -1 && part.length() > maxWordLength)) return part;

		// Truncate some words
		StringBuffer newPart = new StringBuffer();
		// Long words are broken into chunks of maxWordLength joined by "- ", e.g. a limit of 4
		// turns "abcdefghij" into "abcd- efgh- ij".
		while (part.length() > maxWordLength) {
			String subPart = part.substring(0, maxWordLength);
			newPart.append(subPart);
			newPart.append("- ");
			part = part.substring(maxWordLength);
		}
		// Keep the rest of the word
		newPart.append(part);
		part = newPart.toString();
		return part;
	}
}
