/*
 * Renders a select list from option pairs and records the chosen options as one ~-joined string.
 * display splits the current value on ~ to mark each matching option selected. Both setFromRequest
 * overloads pass every submitted value through setFromRequestMain, which drops blanks and runs the
 * required check.
 */
package com.valdatra.customtag.input;

import com.oreilly.servlet.MultipartRequest;
import com.valdatra.util.Config;
import com.valdatra.util.HtmlUtil;
import com.valdatra.util.Util;

import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class InputSelect extends InputObject {
    private static Logger m_log = Config.getLogger(InputSelect.class);

    public InputSelect() {}

    protected Integer m_Size;
    protected String m_SelectOptionsMessage;
    protected boolean m_Multiple;

    public void setSize(Integer size) {
        m_Size = size;
    }

    public Integer getSize() {
        return m_Size;
    }

    public void setSelectOptionsMessage(String selectOptionsMessage) {
        m_SelectOptionsMessage = selectOptionsMessage;
    }

    public String getSelectOptionsMessage() {
        return m_SelectOptionsMessage;
    }

    public void setIsMultiple(boolean isMultiple) {
        m_Multiple = isMultiple;
    }

    public boolean getIsMultiple() {
        return m_Multiple;
    }

    /**
     * Each element must be a String array whose index 0 is the submitted value and index 1 the
     * visible label; display casts to String[] and reads both.
     */
    protected Vector m_Options;

    public void setOptions(Vector options) {
        m_Options = options;
    }

    public Vector getOptions() {
        return m_Options;
    }

    public String display() {
        StringBuffer results = new StringBuffer();

        results.append("<select name=\"");
        results.append(getInputName());
        results.append("\"");

        if (m_Size != null) {
            results.append(" size=\"");
            results.append(getSize());
            results.append("\"");
        }

        // The multiple attribute follows the property's multi-value flag from InputObject.
        if (getIsPropertyMultiValue()) {
            results.append(" multiple");
        }

        results.append(">\n");

        // The optional prompt option has an empty value, which setFromRequestMain drops as blank,
        // so choosing it alone counts as no selection.
        if (getSelectOptionsMessage() != null) {
            results.append("<option value=\"\">");
            results.append(getSelectOptionsMessage());
            results.append("</option>");
        }

        // Assuming that if it is multiple then multiple values have been
        // separated by a ~
        Vector currentValuesVt = Util.split("~", getCurrentValue());

        m_log.debug("Current Values: " + Util.join(", ", currentValuesVt));
        m_log.debug("Options: " + Util.join(", ", m_Options));

        // m_Options must be set before display, since it is iterated without a null check.
        Iterator it = m_Options.iterator();
        while (it.hasNext()) {
            String[] myOption = (String[]) it.next();

            String hiddenValue = myOption[0];
            String displayValue = myOption[1];

            results.append("<option value=\"");
            results.append(HtmlUtil.escapeHtml(hiddenValue));
            results.append("\"");

            // Matching is by exact string equality against the split current values: current "3~7"
            // selects the options with values 3 and 7 but not 37.
            if ((currentValuesVt != null)
                && (currentValuesVt.contains(hiddenValue))) {
                results.append(" selected");
            }
            results.append(">");
            results.append(displayValue);
            results.append("</option>\n");

        }

        results.append("</select>\n");

        return results.toString();
    }

    public void setFromRequest(HttpServletRequest request) {
        m_Errors.clear();

        String[] values = request.getParameterValues(getInputName());

        setFromRequestMain(values);
    }

    public void setFromRequest(MultipartRequest request) {
        m_Errors.clear();

        String[] values = request.getParameterValues(getInputName());

        setFromRequestMain(values);
    }

    /**
     * For example, submitted values "", "3" and "7" become "3~7", while a lone "" or no values
     * leave the value null and add the required error when the field is required.
     */
    public void setFromRequestMain(String[] values) {

        // With no parameter at all (nothing chosen) the new value becomes null, and the required
        // check still applies.
        if (values == null) {
            values = new String[0];
        }

        // Assuming no duplicates in the value returned.
        Vector newValues = new Vector();
        for (int i = 0; i < values.length; i++) {
            if (!(Util.isBlankOrNull(values[i]))) {
                newValues.add(values[i]);
            }
        }

        String value = null;
        if (newValues.size() > 0) {
            value = Util.join("~", newValues);
        }

        setNewValue(value);

        if (getIsRequired() && Util.isBlankOrNull(value)) {
            m_Errors.add(getErrorMessageRequired());
        }
    }
}
