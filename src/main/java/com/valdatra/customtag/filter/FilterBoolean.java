/*
 * Shows boolean-like values as configurable yes/no text and edits them as "1"/"0" strings, the
 * form that the inherited parseToBoolean reads back. Both Boolean and Integer values are accepted,
 * with zero as false and any other integer as true; values of other types fall back to toString.
 */
package com.valdatra.customtag.filter;

import com.valdatra.customtag.EntityBaseTag;
import com.valdatra.util.Config;
import com.valdatra.util.Util;

import org.apache.log4j.Logger;

public class FilterBoolean extends Filter {

    private static Logger m_log = Config.getLogger(FilterBoolean.class);

    public FilterBoolean() {}

    /**
     * Labels passed to Util.toString as the alternative to the tag's own true and false display
     * text; as non-final statics, any change applies to every instance.
     */
    public static String DEFAULT_BOOLEAN_TRUE_DISPLAY = "Yes";
    public static String DEFAULT_BOOLEAN_FALSE_DISPLAY = "No";

    /**
     * For example, Integer 5 shows the tag's true label or Yes, Integer 0 its false label or No,
     * and a String "1" is returned unchanged because only Boolean and Integer are mapped.
     */
    public String prepareForDisplay(EntityBaseTag tag, Object val) {

        if (val == null) return null;

        if (val instanceof java.lang.Boolean) {
            Boolean input = (Boolean) val;
            if (input.booleanValue())  // if true
                return Util.toString(
                    tag.getFilterDisplayIfTrue(),
                    DEFAULT_BOOLEAN_TRUE_DISPLAY);
            else
                return Util.toString(
                    tag.getFilterDisplayIfFalse(),
                    DEFAULT_BOOLEAN_FALSE_DISPLAY);
        } else if (val instanceof Integer) {
            Integer intVal = (Integer) val;
            if (intVal.intValue() == 0) {
                return Util.toString(
                    tag.getFilterDisplayIfFalse(),
                    DEFAULT_BOOLEAN_FALSE_DISPLAY);
            }
            // any non-zero integer counts as true.
            return Util.toString(
                tag.getFilterDisplayIfTrue(),
                DEFAULT_BOOLEAN_TRUE_DISPLAY);

        } else {
            // if we reach here call toString...
            return val.toString();
        }
    }

    /**
     * Produces the edit text that parseToBoolean reads back: Boolean.TRUE or Integer 7 give "1",
     * and Boolean.FALSE or Integer 0 give "0".
     */
    public String prepareForEdit(EntityBaseTag tag, Object val) {
        if (val == null) return null;

        if (val instanceof java.lang.Boolean) {
            Boolean input = (Boolean) val;
            if (input.booleanValue())  // if true
                return "1";
            else
                return "0";
        } else if (val instanceof java.lang.Integer) {
            Integer intVal = (Integer) val;
            if (intVal.intValue() == 0) {
                return "0";
            }
            // any non-zero integer counts as true.
            return "1";
        } else {
            // use default calling toString
            return val.toString();
        }

    }

    public int getFilterType() {
        return Filter.FILTER_BOOLEAN;
    }
}
