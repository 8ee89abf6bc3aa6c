package com.valdatra.customtag.filter;

import com.valdatra.customtag.EntityBaseTag;
import com.valdatra.util.Config;

import java.text.DateFormat;

import org.apache.log4j.Logger;

/**
 * Extends FilterDateTime to reuse getTimeFormat, but shows only the time.
 */
public class FilterTime extends FilterDateTime {

    private static Logger m_log = Config.getLogger(FilterTime.class);

    public FilterTime() {}

    /* use default prepareForEdit() and parseToString() functions */

    public String prepareForDisplay(EntityBaseTag tag, Object val) {

        if (val == null) return null;

        if (val instanceof java.util.Date) {
            return (getTimeFormat(tag).format((java.util.Date) val));
        }
        // if we reach here call toString...
        return val.toString();
    }

    public int getFilterType() {
        return Filter.FILTER_TIME;
    }

    // parses only the time part; the result is still a Date
    public java.util.Date parseToDate(String inputValue) throws Exception {
        java.text.DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
        df.setLenient(false);
        // The parsed Date takes the format's default date fields, so only its time of day is
        // meaningful.
        java.util.Date ret = df.parse(inputValue);
        return ret;
    }
}
