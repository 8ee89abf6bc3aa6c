/*
 * Renders a file upload field and, from a multipart request, takes the uploaded file's filesystem
 * name as the new value.
 */
package com.valdatra.customtag.input;

import com.oreilly.servlet.MultipartRequest;
import com.valdatra.util.Util;

public class InputFile extends InputObject {

    public InputFile() {}

    public String display() {
        StringBuffer results = new StringBuffer();

        results.append("<input type=\"file\" name=\"");
        results.append(getInputName());
        results.append("\"");
        results.append("/>");

        return results.toString();
    }

    public void setFromRequest(MultipartRequest request) {
        m_Errors.clear();

        String value = request.getFilesystemName(getInputName());

        // Blank names are stored as null, so the required check below and later readers see a
        // single empty form.
        if (Util.isBlankOrNull(value)) value = null;

        setNewValue(value);

        if (getIsRequired() && Util.isBlankOrNull(value)) {
            m_Errors.add(getErrorMessageRequired());
        }
    }
}
