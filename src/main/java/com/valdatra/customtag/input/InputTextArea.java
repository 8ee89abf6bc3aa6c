/*
 * Renders a multi-line text area with optional rows and cols attributes and the current value as
 * its body.
 */
package com.valdatra.customtag.input;

import com.valdatra.util.HtmlUtil;

public class InputTextArea extends InputObject {

    public InputTextArea() {}

    protected Integer m_Rows;
    protected Integer m_Cols;

    public void setRows(Integer rows) {
        m_Rows = rows;
    }

    public Integer getRows() {
        return m_Rows;
    }

    public void setCols(Integer cols) {
        m_Cols = cols;
    }

    public Integer getCols() {
        return m_Cols;
    }

    public String display() {
        StringBuffer results = new StringBuffer();

        results.append("<textarea name=\"");
        results.append(getInputName());
        results.append("\"");

        // Rows and cols are written only when set; null leaves the attribute out.
        if (m_Rows != null) {
            results.append(" rows=\"");
            results.append(getRows());
            results.append("\"");
        }

        if (m_Cols != null) {
            results.append(" cols=\"");
            results.append(getCols());
            results.append("\"");
        }

        results.append(">");

        // The current value forms the element body after passing through HtmlUtil.escapeHtml; a
        // null value leaves the area empty rather than printing null.
        if (getCurrentValue() != null) {
            results.append(HtmlUtil.escapeHtml(getCurrentValue()));
        }

        results.append("</textarea>");

        return results.toString();
    }
}
