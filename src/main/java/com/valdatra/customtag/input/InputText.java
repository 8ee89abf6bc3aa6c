/*
 * Renders a single-line text input carrying the current value, with optional size and
 * maximum-length attributes.
 */
package com.valdatra.customtag.input;

import com.valdatra.util.HtmlUtil;

public class InputText extends InputObject {

    public InputText() {}

    protected Integer m_Size;
    protected Integer m_MaxLength;

    public void setSize(Integer size) {
        m_Size = size;
    }

    public Integer getSize() {
        return m_Size;
    }

    public void setMaxLength(Integer maxLength) {
        m_MaxLength = maxLength;
    }

    public Integer getMaxLength() {
        return m_MaxLength;
    }

    public String display() {
        StringBuffer results = new StringBuffer();

        results.append("<input type=\"text\" name=\"");
        results.append(getInputName());
        results.append("\"");

        // Size and max length are written only when set; null leaves both attributes out, so the
        // browser defaults apply.
        if (m_Size != null) {
            results.append(" size=\"");
            results.append(getSize());
            results.append("\"");
        }

        if (m_MaxLength != null) {
            results.append(" MaxLength=\"");
            results.append(getMaxLength());
            results.append("\"");
        }

        // The value attribute is omitted when the current value is null, e.g. after an absent
        // parameter; otherwise the value passes through HtmlUtil.escapeHtml before it is placed
        // inside the quotes.
        if (getCurrentValue() != null) {
            results.append(" value=\"");
            results.append(HtmlUtil.escapeHtml(getCurrentValue()));
            results.append("\"");
        }

        results.append("/>");

        return results.toString();
    }
}
