/*
 * Stateless static helpers cover null-tolerant text cleanup and splitting, lenient number parsing
 * with defaults, name-case conversions, small HTML and wiki rendering, whole-file reads and
 * writes, dates, and sum, average and median over one bean property of a list. Most text helpers
 * return null for null text. The only shared state is one Random, used by the two random helpers.
 */
package com.valdatra.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.log4j.Logger;

/**
 * Static helpers for text, numbers, files and dates shared by the whole library.
 */
public class Util {

	private static Logger m_log = Config.getLogger(Util.class);

	public static final Integer S_INTEGER_ZERO = new Integer(0);
	public static final Integer S_INTEGER_ONE = new Integer(1);
	public static final Long S_LONG_ZERO = new Long(0L);

	private static Random m_random = new Random();

	/**
	 * True for null, text that is blank after trimming and an empty collection.
	 */
	public static boolean isBlankOrNull(Object value) {
		if (value == null)
			return true;
		if (value instanceof Collection)
			return ((Collection) value).isEmpty();
		// Anything else is judged by its toString, so a StringBuffer of spaces counts as blank and
		// a non-empty array never does.
		return value.toString().trim().length() == 0;
	}

	public static boolean isEmptyOrNull(Collection value) {
		return value == null || value.isEmpty();
	}

	/**
	 * Cuts text at each occurrence of the literal delimiter. Empty pieces are kept, nothing is
	 * trimmed, and null text gives null.
	 */
	public static Vector split(String delimiter, String text) {
		if (text == null)
			return null;
		Vector results = new Vector();
		int start = 0;
		int index;
		// Example: split(",", "a,,b") gives "a", "", "b"; text without the delimiter, even empty
		// text, gives one element.
		while ((index = text.indexOf(delimiter, start)) > -1) {
			results.add(text.substring(start, index));
			start = index + delimiter.length();
		}
		// The tail after the last delimiter is always added, so "a," ends with an empty element.
		results.add(text.substring(start));
		return results;
	}

	public static String join(String separator, Collection values) {
		if (values == null)
			return "";
		// Null collections and arrays give the empty string rather than null; null elements are
		// appended as "null".
		return join(separator, Collections.enumeration(values));
	}

	public static String join(String separator, Object[] values) {
		if (values == null)
			return "";
		Vector v = new Vector();
		for (int i = 0; i < values.length; i++)
			v.add(values[i]);
		return join(separator, v);
	}

	public static String join(String separator, Enumeration values) {
		if (values == null)
			return "";
		StringBuffer results = new StringBuffer();
		// The separator goes only between elements: a, b, c with ", " gives "a, b, c".
		while (values.hasMoreElements()) {
			results.append(values.nextElement());
			if (values.hasMoreElements())
				results.append(separator);
		}
		return results.toString();
	}

	/**
	 * Each run of white space becomes one space, and the ends are trimmed.
	 */
	public static String toSingleSpace(String text) {
		if (text == null)
			return null;
		return text.trim().replaceAll("\\s+", " ");
	}

	public static String removeSpaces(String text) {
		if (text == null)
			return null;
		// Only spaces and tabs are removed; newlines stay, which removeNewline handles.
		return text.replaceAll("[ \t]", "");
	}

	public static String removeNewline(String text) {
		if (text == null)
			return null;
		return text.replaceAll("[\r\n]", "");
	}

	public static String replace(String text, String from, String to) {
		if (text == null)
			return null;
		return StringCleaner.replaceSubstring(text, from, to);
	}

	/**
	 * The text between the first startMarker and the endMarker after it, or null when either is
	 * absent.
	 */
	public static String substring(String text, String startMarker, String endMarker) {
		if (text == null)
			return null;
		int start = text.indexOf(startMarker);
		if (start < 0)
			return null;
		// The end marker is searched after the start marker, so with both markers "|" the text
		// "x|a|b" gives "a".
		start += startMarker.length();
		int end = text.indexOf(endMarker, start);
		if (end < 0)
			return null;
		return text.substring(start, end);
	}

	public static Integer toInteger(String text, Integer defaultValue) {
		try {
			// Surrounding spaces are allowed; null text, other characters or an out-of-range
			// number all give the default.
			return new Integer(text.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static Long toLong(String text, Long defaultValue) {
		try {
			return new Long(text.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static Float toFloat(String text, Float defaultValue) {
		try {
			return new Float(text.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static BigDecimal toBigDecimal(String text, BigDecimal defaultValue) {
		try {
			return new BigDecimal(text.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static String toString(String text, String defaultValue) {
		return (text == null) ? defaultValue : text;
	}

	/**
	 * "true", "yes", "y", "on" and "1", in any case, give TRUE; anything else, null included,
	 * gives FALSE.
	 */
	public static Boolean getBooleanFromString(String text) {
		if (text == null)
			return Boolean.FALSE;
		// Trimmed and lower-cased first, so " Yes " is TRUE.
		String t = text.trim().toLowerCase();
		if (t.equals("true") || t.equals("yes") || t.equals("y") || t.equals("on") || t.equals("1"))
			return Boolean.TRUE;
		return Boolean.FALSE;
	}

	public static String getStackTrace(Throwable e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	public static String getCommaStringFromArray(String[] values) {
		return join(", ", values);
	}

	public static Vector toVector(String[] values) {
		Vector results = new Vector();
		for (int i = 0; values != null && i < values.length; i++)
			results.add(values[i]);
		return results;
	}

	public static String readFileIntoString(String fileName) throws Exception {
		return readFileIntoString(new File(fileName));
	}

	public static String readFileIntoString(File file) throws Exception {
		FileInputStream in = new FileInputStream(file);
		try {
			// The buffer is sized from the file length when reading starts; if fewer bytes arrive,
			// the loop stops at end of stream and only those bytes are kept.
			byte[] data = new byte[(int) file.length()];
			int read = 0;
			while (read < data.length) {
				int n = in.read(data, read, data.length - read);
				if (n < 0)
					break;
				read += n;
			}
			// Bytes are decoded with the platform's default charset.
			return new String(data, 0, read);
		} finally {
			in.close();
		}
	}

	public static void writeStringIntoFile(String fileName, CharSequence text) throws Exception {
		writeFile(fileName, text, false);
	}

	public static void appendStringIntoFile(String fileName, CharSequence text) throws Exception {
		writeFile(fileName, text, true);
	}

	private static void writeFile(String fileName, CharSequence text, boolean append) throws Exception {
		// With append false an existing file is truncated; writeStringIntoFile and
		// appendStringIntoFile differ only in this flag.
		FileOutputStream out = new FileOutputStream(fileName, append);
		try {
			// Encoded with the platform's default charset, the same one readFileIntoString decodes
			// with.
			out.write(text.toString().getBytes());
		} finally {
			out.close();
		}
	}

	public static Date getCurrentDate() {
		return new Date();
	}

	public static Date getDateDaysAgo(int days) {
		// 24L makes the product long, so a large day count doesn't overflow int: 30 days is
		// 2592000000 ms, above Integer.MAX_VALUE. Negative days give a future date.
		return new Date(System.currentTimeMillis() - days * 24L * 60 * 60 * 1000);
	}

	public static Integer getRandomInteger() {
		return new Integer(m_random.nextInt(Integer.MAX_VALUE));
	}

	/**
	 * A random date within about ten years before now.
	 */
	public static Date getRandomDate() {
		// Ten 365-day years; leap days are not counted.
		long tenYears = 10L * 365 * 24 * 60 * 60 * 1000;
		return new Date(System.currentTimeMillis() - (long) (m_random.nextDouble() * tenYears));
	}

	public static String padLeft(int minSize, char padChar, String text) {
		StringBuffer results = new StringBuffer();
		// No padding when text already has minSize characters or more, and text is never cut; text
		// must not be null. Example: padLeft(3, '0', "7") gives "007".
		for (int i = text.length(); i < minSize; i++)
			results.append(padChar);
		return results.append(text).toString();
	}

	/**
	 * "first_name" gives "firstName"; text without underscores is kept.
	 */
	public static String toBeanName(String text) {
		StringBuffer results = new StringBuffer();
		boolean upper = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '_') {
				// An underscore capitalizes the next kept character, except at the start: "_id"
				// gives "id", and "a__b" gives "aB".
				upper = results.length() > 0;
			} else {
				results.append(upper ? Character.toUpperCase(c) : c);
				upper = false;
			}
		}
		return results.toString();
	}

	/**
	 * "firstName" gives "first_name".
	 */
	public static String toUnderscore(String text) {
		StringBuffer results = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// No underscore goes before the first character or after one already there, so
			// "first_Name" gives "first_name"; each capital gets its own, so "ID" gives "i_d".
			if (Character.isUpperCase(c) && i > 0 && text.charAt(i - 1) != '_')
				results.append('_');
			results.append(Character.toLowerCase(c));
		}
		return results.toString();
	}

	/**
	 * "first_name" or "firstName" gives "First Name".
	 */
	public static String toLabel(String text) {
		Vector words = split("_", toUnderscore(text));
		StringBuffer results = new StringBuffer();
		for (Iterator it = words.iterator(); it.hasNext();) {
			String word = (String) it.next();
			// Empty pieces from leading, trailing or doubled underscores are skipped, so "_a__b"
			// gives "A B".
			if (word.length() == 0)
				continue;
			if (results.length() > 0)
				results.append(' ');
			// Only the first letter is raised; the rest keeps toUnderscore's lower case.
			results.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
		}
		return results.toString();
	}

	/**
	 * Escapes the text for HTML and keeps its line breaks as br tags.
	 */
	public static String textToHtml(String text) {
		if (text == null)
			return null;
		// Line ends are unified to \n first so each CRLF yields one br, not two; escaping comes
		// before the br tags are added so they stay markup.
		String html = HtmlUtil.escapeHtml(replace(text, "\r\n", "\n"));
		return replace(html, "\n", "<br/>\n");
	}

	/**
	 * Blocks of text separated by blank lines become paragraphs, and "[url label]" becomes a link.
	 * A url without a scheme is taken relative to base.
	 */
	public static String convertWikiToHtml(String base, String text) {
		if (text == null)
			return null;
		StringBuffer links = new StringBuffer();
		String rest = text;
		int open;
		// Link pass first: each bracket pair is replaced in order, and an opening bracket with no
		// closing one ends the pass, leaving the rest as plain text.
		while ((open = rest.indexOf('[')) > -1) {
			int close = rest.indexOf(']', open);
			if (close < 0)
				break;
			String inner = rest.substring(open + 1, close).trim();
			int space = inner.indexOf(' ');
			// Without a space the whole text is both url and label: "[page]" links to base/page
			// with the label page.
			String url = (space < 0) ? inner : inner.substring(0, space);
			String label = (space < 0) ? inner : inner.substring(space + 1).trim();
			// Absolute urls, root paths and mailto links are kept as written.
			if (url.indexOf("://") < 0 && !url.startsWith("/") && !url.startsWith("mailto:"))
				url = base + "/" + url;
			links.append(rest.substring(0, open));
			links.append("<a href=\"" + url + "\">" + label + "</a>");
			rest = rest.substring(close + 1);
		}
		links.append(rest);

		String normalized = replace(links.toString(), "\r\n", "\n");
		StringBuffer html = new StringBuffer();
		// Paragraph pass on the linked text: it splits on blank lines after CRLF is unified, drops
		// blocks that are empty after trimming, and keeps single newlines inside a paragraph.
		Vector paragraphs = split("\n\n", normalized);
		for (Iterator it = paragraphs.iterator(); it.hasNext();) {
			String paragraph = ((String) it.next()).trim();
			if (paragraph.length() > 0)
				html.append("<p>").append(paragraph).append("</p>\n");
		}
		return html.toString();
	}

	/**
	 * Each run of characters other than letters and digits becomes one dash.
	 */
	public static String replaceNonUrlCharWithDash(String text) {
		if (text == null)
			return null;
		// Example: "Hello, World!" gives "Hello-World-"; a trailing run also becomes a dash.
		return text.replaceAll("[^A-Za-z0-9]+", "-");
	}

	/**
	 * 90061000 gives "1 day 1 hour 1 minute 1 second"; parts that are zero are left out.
	 */
	public static String convertMillisToTimeString(Long millis) {
		// Null counts as zero; the remainder below one second is dropped.
		long seconds = (millis == null) ? 0 : millis.longValue() / 1000;
		// Days take everything above 24 hours, with no larger unit.
		long[] amounts = { seconds / 86400, (seconds / 3600) % 24, (seconds / 60) % 60, seconds % 60 };
		String[] names = { "day", "hour", "minute", "second" };
		Vector parts = new Vector();
		for (int i = 0; i < amounts.length; i++) {
			if (amounts[i] != 0)
				parts.add(amounts[i] + " " + names[i] + (amounts[i] == 1 ? "" : "s"));
		}
		if (parts.isEmpty())
			return "0 seconds";
		return join(" ", parts);
	}

	public static BigDecimal sum(List list, String property) throws Exception {
		// Starts at zero, so an empty list or one with only null values sums to 0.
		BigDecimal total = new BigDecimal(0);
		for (Iterator it = getNumbers(list, property).iterator(); it.hasNext();)
			total = total.add((BigDecimal) it.next());
		return total;
	}

	/**
	 * Null when the list holds no values.
	 */
	public static BigDecimal average(List list, String property, Integer scale) throws Exception {
		Vector numbers = getNumbers(list, property);
		if (numbers.isEmpty())
			return null;
		// Divides by the count of non-null values, not the list size, rounded half up at the given
		// scale: 1, 2 and 2 at scale 2 give 5/3 = 1.67. The property is read twice, once here and
		// once in sum.
		return sum(list, property).divide(new BigDecimal(numbers.size()), scale.intValue(), BigDecimal.ROUND_HALF_UP);
	}

	/**
	 * The middle value, or the mean of the two middle values; null when the list holds no values.
	 */
	public static BigDecimal median(List list, String property, Integer scale) throws Exception {
		Vector numbers = getNumbers(list, property);
		if (numbers.isEmpty())
			return null;
		// Sorted by value; BigDecimal compareTo ignores scale, so 2.0 and 2 tie.
		Collections.sort(numbers);
		int middle = numbers.size() / 2;
		BigDecimal median = (BigDecimal) numbers.elementAt(middle);
		// Even count: 1, 3, 4 and 10 give middle 2, so (4 + 3) / 2 = 3.5, shown as 3.50 at scale
		// 2. Halving always ends, so divide needs no rounding.
		if (numbers.size() % 2 == 0)
			median = median.add((BigDecimal) numbers.elementAt(middle - 1)).divide(new BigDecimal(2));
		return median.setScale(scale.intValue(), BigDecimal.ROUND_HALF_UP);
	}

	/**
	 * The non-null values of a bean property over the list, as BigDecimals.
	 */
	private static Vector getNumbers(List list, String property) throws Exception {
		Vector numbers = new Vector();
		for (Iterator it = list.iterator(); it.hasNext();) {
			Object value = PropertyUtils.getProperty(it.next(), property);
			if (value != null)
				numbers.add(new BigDecimal(value.toString()));
		}
		return numbers;
	}
}
