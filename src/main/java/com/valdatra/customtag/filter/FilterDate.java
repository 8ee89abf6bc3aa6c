package com.valdatra.customtag.filter;

import com.valdatra.customtag.EntityBaseTag;

import java.text.DateFormat;

public class FilterDate extends Filter {

    public FilterDate() {}

    public String prepareForDisplay(EntityBaseTag tag, Object val) {

        if (val == null) return null;

        if (val instanceof java.util.Date) {
            return (getDateFormat(tag).format((java.util.Date) val));
        }
        // if we reach here call toString...
        return val.toString();
    }

    /**
     * Shared formatters chosen by the tag's filter date format. A DateFormat is not thread-safe,
     * so getDateFormat hands out a copy of one.
     */
    protected static java.text.DateFormat m_DateFormatShort =
        java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT);
    protected static java.text.DateFormat m_DateFormatMedium =
        java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM);
    protected static java.text.DateFormat m_DateFormatLong =
        java.text.DateFormat.getDateInstance(java.text.DateFormat.LONG);

    /**
     * Names are case-sensitive: "Medium" or "LONG" fall back to the short format.
     */
    public java.text.DateFormat getDateFormat(EntityBaseTag tag) {
        String dateFormatToUse = tag.getFilterDateFormat();
        if (dateFormatToUse == null) {
            return (java.text.DateFormat) m_DateFormatShort.clone();
        } else if (dateFormatToUse.equals(EntityBaseTag.FILTER_DATE_FORMAT_MEDIUM)) {
            return (java.text.DateFormat) m_DateFormatMedium.clone();
        } else if (dateFormatToUse.equals(EntityBaseTag.FILTER_DATE_FORMAT_LONG)) {
            return (java.text.DateFormat) m_DateFormatLong.clone();
        } else {
            // unknown format names fall back to the short format
            return (java.text.DateFormat) m_DateFormatShort.clone();
        }
    }

    public int getFilterType() {
        return Filter.FILTER_DATE;
    }

    public java.util.Date parseToDate(String inputValue) throws Exception {
        // we should append the time 11:59 pm 
        java.text.DateFormat df = DateFormat.getDateTimeInstance(
            DateFormat.SHORT, DateFormat.SHORT);
        df.setLenient(false);
        // A fixed 11:59 PM is added so a date-only entry stands for the end of that day. For
        // example, "12/23/02" is parsed as "12/23/02 11:59 PM". Invalid dates throw
        // ParseException.
        java.util.Date ret = df.parse(inputValue + " 11:59 PM");

        return ret;
    }

}
