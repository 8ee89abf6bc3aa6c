/*
 * Renders a bean or bean property as JSP output like the Struts write tag, with extra
 * attribute-driven modes. doStartTag resolves the value, then takes the first path that applies. A
 * select-options list maps values to display labels; a size, sum, average, median or add mode
 * replaces the value with a computed one. Then come the ifNull fallback, convert modes, ifZero,
 * and prefix and suffix around the normal output. The container sets the attributes before
 * doStartTag reads them, and every piece of text goes out through write, which can rewrite it to a
 * dash-replaced form.
 */
package com.valdatra.struts.taglib;

import com.valdatra.struts.util.StrutsUtil;
import com.valdatra.util.Util;
import com.valdatra.util.jsp.JspDebug;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

import org.apache.log4j.Logger;
import org.apache.struts.taglib.bean.WriteTag;
import org.apache.struts.util.RequestUtils;
import org.apache.struts.util.ResponseUtils;

/**
 * Subclasses supply the option lists through getSelectOptionValues; everything else is shared.
 */
public abstract class ZWriteTag extends WriteTag {

	private static Logger		m_log							= Logger.getLogger(ZWriteTag.class);

	public String				m_selectOptionsList				= null;

	/**
	 * Recreated on each doStartTag call under the key "zl.selectTag." plus the property, so debug
	 * output can be filtered per property.
	 */
	protected JspDebug			m_jspd;

	protected String			m_convert;

	public String				m_ifNull;

	public String				m_printSize;

	public String				m_printSum;

	public String				m_printAverage;

	public String				m_printMedian;

	public Integer				m_printScale;

	protected Integer			m_add;

	public String				m_ifZero;

	public String				m_zlPrefix;

	public String				m_zlSuffix;

	public String				m_zlSuffixPlural;

	protected Boolean			m_zlReplaceNonUrlCharWithDash;

	public void setConvert(String convert) {
		m_convert = convert;
	}


	@Override
	public void setProperty(String propertyName) {
		// The name is resolved when the setter runs, so pageContext must already be set; for
		// example "items{i}.count" with page attribute i=3 is stored as "items{3}.count".
		super.setProperty(StrutsUtil.convertPropertyNameToFormName(pageContext, propertyName));
	}

	/**
	 * <p>
	 * The list of options to use for mapping values to their display values.
	 * </p>
	 */
	public void setZlSelectOptionsList(String name) {
		m_selectOptionsList = name;
	}


	public String getZlSelectOptionsList() {
		return m_selectOptionsList;
	}


	public void setIfNull(String value) {
		m_ifNull = value;
	}


	public String getIfNull() {
		return m_ifNull;
	}


	public void setPrintSize(String value) {
		m_printSize = value;
	}


	public void setPrintSum(String value) {
		m_printSum = value;
	}


	public void setPrintAverage(String value) {
		m_printAverage = value;
	}


	public void setPrintMedian(String value) {
		m_printMedian = value;
	}


	public void setPrintScale(Integer value) {
		m_printScale = value;
	}


	public void setAdd(Integer value) {
		m_add = value;
	}


	public void setIfZero(String value) {
		m_ifZero = value;
	}


	public String getIfZero() {
		return m_ifZero;
	}


	public void setZlPrefix(String value) {
		m_zlPrefix = value;
	}


	public String getZlPrefix() {
		return m_zlPrefix;
	}


	public void setZlSuffix(String value) {
		m_zlSuffix = value;
	}


	public String getZlSuffix() {
		return m_zlSuffix;
	}


	public void setZlSuffixPlural(String value) {
		m_zlSuffixPlural = value;
	}


	public String getZlSuffixPlural() {
		return m_zlSuffixPlural;
	}


	public void setZlReplaceNonUrlCharWithDash(Boolean value) {
		m_zlReplaceNonUrlCharWithDash = value;
	}


	public Boolean getZlReplaceNonUrlCharWithDash() {
		return m_zlReplaceNonUrlCharWithDash;
	}


	public int doAfterBody() throws JspException {
		return SKIP_BODY;
	}


	public int doEndTag() throws JspException {
		return (0);
	}


	/**
	 * Each element must be a String[] whose [0] is compared with the value's string form and whose
	 * [1] is the label written in its place.
	 */
	abstract public Vector getSelectOptionValues(String selectOptionsList);


	@Override
	public int doStartTag() throws JspException {

		try {

			m_jspd = new JspDebug((HttpServletRequest) pageContext.getRequest(), m_log, "zl.selectTag."
					+ getProperty());

			// Look up the requested property value
			Object value = null;
			// When true, the value was computed here and is written via formatValue. The
			// superclass path cannot be used because it would look up and print the original
			// property.
			boolean valueModified = false; // Indicates that value has been
			// modified
			if (getProperty() != null)
				value = RequestUtils.lookup(// Specified property
						pageContext, getName(), getProperty(), null);
			else {
				// With no property, a request attribute of that name is preferred over a normal
				// scope lookup.
				value = pageContext.getRequest().getAttribute(getName());
				if (null == value)
					value = RequestUtils.lookup(// Specified bean
							pageContext, getName(), null);
			}

			String selectOptionsList = getZlSelectOptionsList();

			if (!Util.isBlankOrNull(selectOptionsList)) {
				// Load the mapping of values to the nice values
				Vector lookupValues = getSelectOptionValues(selectOptionsList);

				// Prepare to find the values
				Collection values = new Vector();
				// A blank or null value prints the ifNull text instead of any mapped labels.
				if (Util.isBlankOrNull(value)) {
					write(pageContext, m_ifNull);
					return SKIP_BODY;
				}
				else if (value instanceof Collection)
					values = (Collection) value;
				else values.add(value);

				Vector convertedValues = new Vector();
				Iterator valueIterator = values.iterator();
				while (valueIterator.hasNext()) {
					value = valueIterator.next();
					m_jspd.log("Mapping value (" + value + ") with select options list: " + selectOptionsList
							+ " (" + values.size() + " values)");

					// Loop through the values until we find the nice value
					Iterator lookupIterator = lookupValues.iterator();
					boolean foundIt = false;
					while (lookupIterator.hasNext()) {
						String[] entry = (String[]) lookupIterator.next();
						// The first matching pair wins, and matching is on strings, so an Integer
						// 5 matches an entry "5".
						if (entry[0].equals(value.toString())) {
							convertedValues.add(entry[1]);
							foundIt = true;
							break;
						}
					}

					// If it is not found use the existing value, filtered like the superclass output
					if (!foundIt) convertedValues.add(getFilter() ? ResponseUtils.filter(value.toString()) : value);
				}

				// For example, values [1, 2] with only the pair {"1", "One"} give "One, 2".
				String results = Util.join(", ", convertedValues);
				if (getZlReplaceNonUrlCharWithDash() != null && getZlReplaceNonUrlCharWithDash())
					results = Util.replaceNonUrlCharWithDash(results);
				write(pageContext, results);
				return SKIP_BODY;
			}

			// The value is cast to List; anything else ends in the catch below as a JspException.
			if (m_printSize != null && value != null) {
				List list = (List) value;
				value = new Integer(list.size());
				valueModified = true;
			}

			// Sum, average, median and add each re-read the original value rather than the
			// previous result. So when several are set, the last non-null one decides what is
			// printed.
			if (m_printSum != null) {
				if (getProperty() != null)
					value = RequestUtils.lookup(pageContext, getName(), getProperty(), null);
				else value = RequestUtils.lookup(pageContext, getName(), null);

				if (value != null) {
					value = Util.sum((List) value, m_printSum);
					valueModified = true;
				}
			}

			if (m_printAverage != null) {
				if (getProperty() != null)
					value = RequestUtils.lookup(pageContext, getName(), getProperty(), null);
				else value = RequestUtils.lookup(pageContext, getName(), null);

				if (value != null) {
					// Average and median are rounded to two decimal places unless printScale is
					// given.
					Integer scale = 2;
					if (m_printScale != null) scale = m_printScale;
					value = Util.average((List) value, m_printAverage, scale);
					valueModified = true;
				}
			}

			if (m_printMedian != null) {
				if (getProperty() != null)
					value = RequestUtils.lookup(pageContext, getName(), getProperty(), null);
				else value = RequestUtils.lookup(pageContext, getName(), null);

				if (value != null) {
					Integer scale = 2;
					if (m_printScale != null) scale = m_printScale;
					value = Util.median((List) value, m_printMedian, scale);
					valueModified = true;
				}
			}

			if (m_add != null) {
				if (getProperty() != null)
					value = RequestUtils.lookup(pageContext, getName(), getProperty(), null);
				else value = RequestUtils.lookup(pageContext, getName(), null);
				if (value != null) {
					// For example, a value "7" with add=3 yields 10; the value's text must parse
					// as an integer.
					Integer startingAmount = Util.toInteger(value.toString(), null);
					value = new Integer(startingAmount.intValue() + m_add.intValue());
					valueModified = true;
				}
			}

			// Runs after the computed modes, so a computed value that comes out blank or null also
			// gets the ifNull text.
			if (m_ifNull != null && Util.isBlankOrNull(value)) {
				write(pageContext, m_ifNull);
				return SKIP_BODY;
			}

			if (value != null) {
				// Each recognised conversion writes and returns at once, skipping ifZero, prefix
				// and suffix. An unrecognised convert name falls through to the normal output
				// below.
				if (m_convert != null) {
					// User wants to convert a wiki markup value to HTML.
					if (m_convert.equals("wikiToHtml")) {
						// Wrap any URLs in wiki links first.
						
						String convertedValue = convertWikiToHtml(StrutsUtil.limitMaxWordLength(value
								.toString(), -1, true));
						write(pageContext, convertedValue);
						return SKIP_BODY;
					}
					else if (m_convert.equals("textToHtml")) {
						// Convert plain text to HTML
						String convertedValue = Util.textToHtml(value.toString());
						write(pageContext, convertedValue);
						return SKIP_BODY;
					}
					else if (m_convert.equals("millisToTimeString")) {
						// Convert from milliseconds to a human readable string
						String valueAsString = value.toString();

						// Drops any fraction before parsing, so "1500.75" is treated as 1500 ms;
						// text that still fails to parse counts as zero.
						if (valueAsString.indexOf(".") > -1) {
							valueAsString = valueAsString.substring(0, valueAsString.indexOf("."));
						}

						String convertedValue = Util.convertMillisToTimeString(Util.toLong(valueAsString,
								Util.S_LONG_ZERO));
						write(pageContext, convertedValue);
						return SKIP_BODY;
					}
				}

				if (m_ifZero != null) {
					BigDecimal decimal = Util.toBigDecimal(value.toString(), null);
					// The comparison is numeric, so "0", "0.00" and "-0" all print the ifZero
					// text; non-numeric values skip it.
					if (decimal != null && decimal.doubleValue() == 0) {
						write(pageContext, m_ifZero);
						return (SKIP_BODY);
					}
				}


				if (m_zlPrefix != null) {
					write(pageContext, m_zlPrefix);
				}

				// user did not specifiy a known hint, try the other options
				int returnValue = (SKIP_BODY);

				// In dash mode the raw string is written unformatted, and write performs the dash
				// replacement.
				if (getZlReplaceNonUrlCharWithDash() != null && getZlReplaceNonUrlCharWithDash())
					// User asked to not print the real value but an url safe
					// version
					write(pageContext, value.toString());
				else if (valueModified) {
					// Convert the value to a string
					if (value != null) value = formatValue(value);
					write(pageContext, value.toString());
				}
				else returnValue = super.doStartTag();

				if (m_zlSuffix != null) {
					// The suffix test uses the integer part of the absolute value, so 1 and -1.5
					// take the singular form, while 0 and 2 take the plural. Non-numeric output
					// always gets the singular suffix.
					BigDecimal decimal = Util.toBigDecimal(value.toString(), null);
					if (m_zlSuffixPlural != null && decimal != null && decimal.abs().intValue() != 1) write(
							pageContext, m_zlSuffixPlural);
					else write(pageContext, m_zlSuffix);
				}

				if (getZlReplaceNonUrlCharWithDash() != null && getZlReplaceNonUrlCharWithDash())
					return returnValue;
				return SKIP_BODY;
			}
			else return super.doStartTag();
		}
		catch (Exception e) {
			// The exception is logged with its stack trace, but only its toString text is carried
			// into the JspException.
			m_log.error("Exception: " + e, e);
			throw new JspException(e.toString());
		}

	}


	protected void write(PageContext pageContext, String value) throws JspException {
		// Applies to every write, including prefix, suffix and ifNull text, so the whole output is
		// converted consistently.
		if (getZlReplaceNonUrlCharWithDash() != null && getZlReplaceNonUrlCharWithDash()) {
			// User asked to not print the real value but an url safe version
			value = Util.replaceNonUrlCharWithDash(value.toString());
		}
		ResponseUtils.write(pageContext, value);
	}


	/**
	 * Protected so subclasses can change the conversion. The caller first wraps bare URLs in wiki
	 * link brackets without shortening any words.
	 */
	protected String convertWikiToHtml(String value) throws Exception {
		return Util.convertWikiToHtml(".", value);
	}
}
