/*
 * Holds one form field's state between rendering and submission: its request parameter name, the
 * property it maps to, the stored original value, a submitted new value, validation messages and
 * errors. setFromRequest records the submitted value and adds a required-field error.
 * getCurrentValue then prefers that submitted value over the original, so a redisplayed form shows
 * what the user typed. Subclasses supply display(), which toString also returns, and may override
 * setFromRequest; getErrorMessageInvalid picks a default message from the kind code of the
 * attached Filter.
 */
package com.valdatra.customtag.input;

import com.oreilly.servlet.MultipartRequest;
import com.valdatra.customtag.filter.Filter;
import com.valdatra.util.Util;

import java.io.Serializable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public abstract class InputObject implements Serializable {

    public InputObject() {}

    protected String m_InputName;

    public void setInputName(String inputName) {
        m_InputName = inputName;
    }

    public String getInputName() {
        return m_InputName;
    }

    protected String m_PropertyName;

    public void setPropertyName(String propertyName) {
        m_PropertyName = propertyName;
    }

    public String getPropertyName() {
        return m_PropertyName;
    }

    /**
     * Set by setNewValue even when the new value is null, and never reset here; once it is set,
     * getCurrentValue ignores the original value.
     */
    boolean m_originalValueChanged = false;

    protected String m_NewValue;

    public void setNewValue(String newValue) {
        m_originalValueChanged = true;
        m_NewValue = newValue;
    }

    public String getNewValue() {
        return m_NewValue;
    }

    /**
     * Starts as empty text rather than null, so a field with no original value and no submission
     * renders an empty value; setOriginalValue(Object) can still store null.
     */
    protected String m_OriginalValue = "";

    protected String m_ErrorMessageRequired;
    protected String m_SearchType;
    protected String m_JoinType;
    protected String m_ErrorMessageInvalid;

    public void setOriginalValue(String value) {
        m_OriginalValue = value;
    }

    /**
     * A null object clears the value to null instead of calling toString; any other object is
     * stored as its toString text, e.g. Integer 42 becomes "42".
     */
    public void setOriginalValue(Object obj) {
        if (obj == null) {
            m_OriginalValue = null;
            return;
        }

        m_OriginalValue = obj.toString();
    }

    public String getOriginalValue() {
        return m_OriginalValue;
    }

    public void setErrorMessageRequired(String errorMessageRequired) {
        m_ErrorMessageRequired = errorMessageRequired;
    }

    /**
     * The default message names the property, e.g. "You must enter a value for: email" when the
     * property name is email.
     */
    public String getErrorMessageRequired() {
        if (m_ErrorMessageRequired == null) {
            return "You must enter a value for: " + getPropertyName();
        } else {
            return m_ErrorMessageRequired;
        }
    }

    public void setSearchType(String searchType) {
        m_SearchType = searchType;
    }

    public String getSearchType() {
        return m_SearchType;
    }

    public void setJoinType(String joinType) {
        m_JoinType = joinType;
    }

    public String getJoinType() {
        return m_JoinType;
    }

    public void setErrorMessageInvalid(String errorMessageInvalid) {
        m_ErrorMessageInvalid = errorMessageInvalid;
    }

    /**
     * Without a custom message, the code returned by getFilterType selects the wording;
     * FILTER_GENERIC, FILTER_PERCENTAGE and any other code get the generic text.
     */
    public String getErrorMessageInvalid() {
        if (m_ErrorMessageInvalid == null) {
            Filter filt = getFilter();
            switch (filt.getFilterType()) {
                case Filter.FILTER_DATE :
                    return "Please enter a valid date ('12/23/02') for: "
                        + getPropertyName();
                case Filter.FILTER_TIME :
                    return "Please enter a valid time ('HH:MM AM|PM', e.g. 10:00 AM) for: "
                        + getPropertyName();
                case Filter.FILTER_DATETIME :
                    return "Please enter a valid date and time in the format '12/13/02 12:10 PM' for: "
                        + getPropertyName();
                case Filter.FILTER_BOOLEAN :
                    return "Please enter a valid boolean value for: "
                        + getPropertyName();
                case Filter.FILTER_CURRENCY :
                    return "Please enter a valid currency amount for: "
                        + getPropertyName();
                default :
                    return "You must enter a valid value for: "
                        + getPropertyName();
            }
        } else {
            return m_ErrorMessageInvalid;
        }
    }

    protected boolean m_IsRequired = false;

    public void setIsRequired(boolean isRequired) {
        m_IsRequired = isRequired;
    }

    public boolean getIsRequired() {
        return m_IsRequired;
    }

    protected boolean m_IsPropertyMultiValue = false;

    public void setIsPropertyMultiValue(boolean isPropertyMultiValue) {
        m_IsPropertyMultiValue = isPropertyMultiValue;
    }

    public boolean getIsPropertyMultiValue() {
        return m_IsPropertyMultiValue;
    }

    protected Filter m_Filter;

    public void setFilter(Filter filt) {
        m_Filter = filt;
    }

    /**
     * Returns a fresh base Filter on each call when none is set, without storing it, so callers
     * get generic conversion and FILTER_GENERIC.
     */
    public Filter getFilter() {
        if (m_Filter == null) {
            // default filter if nothing has been set
            return new Filter();
        }

        return m_Filter;
    }

    /**
     * Holds the errors from the latest setFromRequest call, since each overload clears it first;
     * addError lets callers append further messages afterwards.
     */
    protected Vector m_Errors = new Vector();

    public Vector getErrors() {
        return m_Errors;
    }

    public void addError(String value) {
        m_Errors.add(value);
    }

    public boolean hasErrors() {
        if (m_Errors.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A missing parameter yields null, which still marks the value as changed, so getCurrentValue
     * returns null rather than the original.
     */
    public void setFromRequest(HttpServletRequest request) {
        // need to do basic processing
        m_Errors.clear();

        String value = request.getParameter(getInputName());

        setNewValue(value);

        if (getIsRequired() && Util.isBlankOrNull(value)) {
            m_Errors.add(getErrorMessageRequired());
        }
    }

    public void setFromRequest(MultipartRequest request) {
        // need to do basic processing
        m_Errors.clear();

        String value = request.getParameter(getInputName());

        setNewValue(value);

        if (getIsRequired() && Util.isBlankOrNull(value)) {
            m_Errors.add(getErrorMessageRequired());
        }
    }

    public String getCurrentValue() {
        if (m_originalValueChanged) {
            return getNewValue();
        }

        return getOriginalValue();
    }

    public abstract String display();

    public String toString() {
        return display();
    }
}
