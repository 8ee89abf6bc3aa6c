package com.valdatra.customtag.filter;

import java.text.NumberFormat;

/**
 * Formats Float values like FilterCurrency, with the default locale's percent format.
 */
public class FilterPercentage extends FilterCurrency {

    public FilterPercentage() {}

    public NumberFormat getNumberFormat() {
        return NumberFormat.getPercentInstance();
    }

    public int getFilterType() {
        return Filter.FILTER_PERCENTAGE;
    }

}
