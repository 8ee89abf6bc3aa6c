/*
 * Renders a single checkbox whose submitted value is "1" and which is checked when the current
 * value equals "1", matching the edit text FilterBoolean produces.
 */
package com.valdatra.customtag.input;

import com.valdatra.util.Config;

import org.apache.log4j.Logger;

public class InputBooleanCheckbox extends InputObject {

    private static Logger m_log = Config.getLogger(InputBooleanCheckbox.class);

    public InputBooleanCheckbox() {}

    public String display() {
        StringBuffer results = new StringBuffer();

        // for now going to assume one checkbox per input object
        results.append("<input type=\"checkbox\" name=\"");
        results.append(getInputName());
        results.append("\"");

        results.append(" value=\"1\"");
        m_log.debug(getCurrentValue());
        // An unchecked box sends no parameter, so the inherited setFromRequest stores null, which
        // leaves the box unchecked on the next render.
        if ((getCurrentValue() != null) && (getCurrentValue().equals("1")))
            results.append(" checked");

        results.append("/>");

        return results.toString();
    }
}
