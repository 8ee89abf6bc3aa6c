/*
 * Formats dates with both a date and a time part, reusing FilterDate's date formatter and its
 * parsing and adding a matching set of time formatters. The tag's time-format name picks short,
 * medium or long independently of its date-format name.
 */
package com.valdatra.customtag.filter;

import com.valdatra.customtag.EntityBaseTag;

public class FilterDateTime extends FilterDate {

    /* parseToDate is inherited from FilterDate */

    public String prepareForDisplay(EntityBaseTag tag, Object val) {

        if (val == null) return null;

        if (val instanceof java.util.Date) {
            return (
                getDateFormat(tag).format((java.util.Date) val)
                    + " "
                    + getTimeFormat(tag).format((java.util.Date) val));
        }
        // if we reach here call toString...
        return val.toString();
    }

    /**
     * Shared time formatters for all instances; getTimeFormat hands out clones because a
     * DateFormat keeps mutable state between calls.
     */
    protected static java.text.DateFormat m_TimeFormatShort =
        java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT);
    protected static java.text.DateFormat m_TimeFormatMedium =
        java.text.DateFormat.getTimeInstance(java.text.DateFormat.MEDIUM);
    protected static java.text.DateFormat m_TimeFormatLong =
        java.text.DateFormat.getTimeInstance(java.text.DateFormat.LONG);

    /**
     * The time-format name is compared against the same FILTER_DATE_FORMAT_* constants the date
     * side uses; a null or unknown name yields the short style.
     */
    public java.text.DateFormat getTimeFormat(EntityBaseTag tag) {
        String timeFormatToUse = tag.getFilterTimeFormat();
        if (timeFormatToUse == null) {
            return (java.text.DateFormat) m_TimeFormatShort.clone();
        } else if (timeFormatToUse.equals(EntityBaseTag.FILTER_DATE_FORMAT_MEDIUM)) {
            return (java.text.DateFormat) m_TimeFormatMedium.clone();
        } else if (timeFormatToUse.equals(EntityBaseTag.FILTER_DATE_FORMAT_LONG)) {
            return (java.text.DateFormat) m_TimeFormatLong.clone();
        } else {
            // unknown format names fall back to the short format
            return (java.text.DateFormat) m_TimeFormatShort.clone();
        }
    }

    public int getFilterType() {
        return Filter.FILTER_DATETIME;
    }
}
