package com.valdatra.customtag.filter;

import com.valdatra.customtag.EntityBaseTag;
import com.valdatra.util.Util;

import java.text.NumberFormat;

/**
 * Formats Float values with the default locale's currency format. parseToFloat accepts a leading
 * '$' and thousands commas.
 */
public class FilterCurrency extends Filter {

    public FilterCurrency() {}

    /* use default prepareForEdit function */

    public String prepareForDisplay(EntityBaseTag tag, Object val) {
        if (val == null) return null;

        // assuming float is the only input type really make sense currently

        if (val instanceof java.lang.Float) {
            Float num = (Float) val;
            // getCurrencyInstance returns a new formatter, so the digit limits set below apply to
            // this call only.
            NumberFormat numFormat = getNumberFormat();
            // Fraction-digit limits change only when the tag sets them; TWO is passed as the
            // fallback value.
            if (tag.getFilterMaximumFractionDigits() != null) {
                numFormat.setMaximumFractionDigits(
                    Util.toInteger(tag.getFilterMaximumFractionDigits(), TWO));
            }

            if (tag.getFilterMinimumFractionDigits() != null) {
                numFormat.setMinimumFractionDigits(
                    Util.toInteger(tag.getFilterMinimumFractionDigits(), TWO));
            }

            return numFormat.format(num.doubleValue());
        }

        // if we reach here just do the default
        return val.toString();

    }

    /**
     * A null input throws NullPointerException at trim.
     */
    public Float parseToFloat(String inputValue) throws Exception {
        // need to convert to standard number format:
        // special case:  if the string starts with '$' then we
        // need to remove it.

        inputValue = inputValue.trim();
        // Only a leading '$' is removed. For example, "$1,234.50" becomes "1 234.50" and then
        // "1234.50".
        if (inputValue.startsWith("$")) {
            inputValue = inputValue.substring(1);
        }

        if (inputValue.indexOf(",") > -1) {
            inputValue = inputValue.replace(',', ' ');
        }

        inputValue = Util.removeSpaces(inputValue);

        return super.parseToFloat(inputValue);
    }

    public NumberFormat getNumberFormat() {
        return NumberFormat.getCurrencyInstance();
    }

    public static final Integer TWO = new Integer(2);

    public int getFilterType() {
        return Filter.FILTER_CURRENCY;
    }

}
