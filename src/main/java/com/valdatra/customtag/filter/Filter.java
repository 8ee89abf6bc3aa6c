/*
 * Converts between stored property values and form text. prepareForDisplay and prepareForEdit turn
 * a value into a string, the parseTo methods turn submitted text into typed values, and
 * getFilterType reports a numeric kind code. Subclasses override only the methods whose behaviour
 * differs, so any method they leave alone falls back to these plain toString and constructor-based
 * conversions. Multi-valued properties travel as one string joined and split on the ~ character.
 */
package com.valdatra.customtag.filter;

import com.valdatra.customtag.EntityBaseTag;
import com.valdatra.util.Config;
import com.valdatra.util.Util;

import java.text.DateFormat;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

public class Filter {

    private static Logger m_log = Config.getLogger(Filter.class);

    public Filter() {}

    /**
     * Kind codes returned by getFilterType; InputObject.getErrorMessageInvalid switches on them to
     * pick its default message.
     */
    public static final int FILTER_GENERIC = 0;
    public static final int FILTER_DATETIME = 10;
    public static final int FILTER_DATE = 11;
    public static final int FILTER_TIME = 12;
    public static final int FILTER_BOOLEAN = 20;
    public static final int FILTER_CURRENCY = 30;
    public static final int FILTER_PERCENTAGE = 40;

    public String prepareForDisplay(EntityBaseTag tag, Object val) {

        if (val == null) return null;

        return val.toString();
    }

    public String prepareForEdit(EntityBaseTag tag, Object val) {
        // return a single string with the items put together
        // with the ~ separator character
        if (val instanceof java.util.Vector)
            return prepareForDisplay(tag, Util.join("~", (Vector) val));
        else
            // default is to return prepareForDisplay. 
            return prepareForDisplay(tag, val);
    }


    /**
     * Non-numeric text such as "12a" makes the constructor throw NumberFormatException, which
     * callers receive as Exception; the Long and Float parsers behave the same way.
     */
    public Integer parseToInteger(String inputValue) throws Exception {
        return new Integer(inputValue);
    }

    public String parseToString(String inputValue) throws Exception {
        return inputValue;
    }

    public Long parseToLong(String inputValue) throws Exception {
        m_log.debug("===== PARSE_TO_LONG: " + inputValue);
        Long retVal = new Long(inputValue);
        m_log.debug("===== PARSE_TO_LONG RESULT: " + retVal);
        return retVal;
    }

    /**
     * Uses the default locale's SHORT date plus SHORT time pattern, so the input must carry both
     * parts; a date alone throws ParseException.
     */
    public java.util.Date parseToDate(String inputValue) throws Exception {
        java.text.DateFormat df = DateFormat.getDateTimeInstance(
            DateFormat.SHORT, DateFormat.SHORT);

        // going to assume non lenient so we can catch invalid dates like
        // 02/30/2002, default it rolls over.
        df.setLenient(false);
        java.util.Date ret = df.parse(inputValue);

        return ret;
    }

    public Float parseToFloat(String inputValue) throws Exception {
        return new Float(inputValue);
    }

    /**
     * Pieces that are blank or null after splitting on ~ are dropped, so "a~~b" gives a Vector
     * holding a and b.
     */
    public Vector parseToVector(String inputValue) throws Exception {
        Vector inputVector = Util.split("~", inputValue);
        Iterator it = inputVector.iterator();
        Vector retVector = new Vector();

        while (it.hasNext()) {
            String thisOne = (String) it.next();
            if (!(Util.isBlankOrNull(thisOne))) {
                retVector.add(thisOne);
            }
        }

        return retVector;
    }

    /**
     * Only the exact string "1" is true; null, "true" and "0" all give FALSE. This reads back the
     * "1"/"0" text that FilterBoolean.prepareForEdit and the checkbox input produce.
     */
    public Boolean parseToBoolean(String inputValue) throws Exception {
        if ((inputValue != null) && (inputValue.equals("1"))) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

    // function used to determine what type of filter
    public int getFilterType() {
        return FILTER_GENERIC;
    }

}
