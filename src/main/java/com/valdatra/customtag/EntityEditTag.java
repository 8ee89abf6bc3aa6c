package com.valdatra.customtag;

import com.oreilly.servlet.MultipartRequest;
import com.valdatra.customtag.filter.Filter;
import com.valdatra.customtag.input.InputBooleanCheckbox;
import com.valdatra.customtag.input.InputFile;
import com.valdatra.customtag.input.InputObject;
import com.valdatra.customtag.input.InputSelect;
import com.valdatra.customtag.input.InputText;
import com.valdatra.customtag.input.InputTextArea;
import com.valdatra.entity.Entity;
import com.valdatra.util.Config;
import com.valdatra.util.Util;
import com.valdatra.util.jsp.InputObjectCache;
import com.valdatra.util.jsp.JspDebug;
import com.valdatra.util.jsp.JspMerge;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

import org.apache.log4j.Logger;

/* Wrapper for an InputObject.  The InputObject can be cached across
 * different requests to a page by storing the state of the class (using Session object)
 * in doStartTag.  Attributes can be set for that Tag class and then the Tag class
 * could override doStartTag to determine whether or not to use the state of the previously
 * rendered InputObject or not */

public abstract class EntityEditTag extends EntityBaseTag {
    /**
     * Wraps an InputObject for one entity property. The input configured while rendering is kept
     * in the session cache, so a later tag on the page shows the same copy and setFromRequest can
     * read the posted form back into the entity.
     */
    private static Logger m_log = Config.getLogger(EntityEditTag.class);

    protected String m_Required;
    protected String m_ErrorMessageRequired;
    protected String m_ErrorMessageInvalid;
    protected String m_SelectOptionsMessage;
    protected String m_InputId;

    public void setRequired(String Required) {
        this.m_Required = Required;
    }

    public String getRequired() {
        return m_Required;
    }

    public void setErrorMessageRequired(String ErrorMessageRequired) {
        this.m_ErrorMessageRequired = ErrorMessageRequired;
    }

    public String getErrorMessageRequired() {
        return m_ErrorMessageRequired;
    }
    
    public void setErrorMessageInvalid(String ErrorMessageInvalid) {
        this.m_ErrorMessageInvalid = ErrorMessageInvalid;
    }

    public String getErrorMessageInvalid() {
        return m_ErrorMessageInvalid;
    }

    public void setSelectOptionsMessage(String SelectOptionsMessage) {
        this.m_SelectOptionsMessage = SelectOptionsMessage;
    }

    public String getSelectOptionsMessage() {
        return m_SelectOptionsMessage;
    }

    public void setInputId(String InputId) {
        this.m_InputId = InputId;
    }

    /**
     * Values accepted by the inputType attribute. "auto" picks the input kind from the tag body's
     * markup.
     */
    public static final String INPUT_TYPE_AUTO = "auto";
    public static final String INPUT_TYPE_TEXT = "text";
    public static final String INPUT_TYPE_TEXTAREA = "textarea";
    public static final String INPUT_TYPE_SELECT = "select";
    public static final String INPUT_TYPE_BOOLEAN_CHECKBOX = "checkbox";
    public static final String INPUT_TYPE_FILE = "file";

    public static final String[] VALID_INPUT_TYPES = {
            INPUT_TYPE_AUTO, INPUT_TYPE_TEXT, INPUT_TYPE_TEXTAREA,
            INPUT_TYPE_SELECT,
            INPUT_TYPE_BOOLEAN_CHECKBOX
    };

    protected String m_InputType;
    protected String m_InputSettings;
    public MultipartRequest m_multipartRequest;

    public void setInputType(String InputType) {
        this.m_InputType = InputType;
    }

    /**
     * An unset type reports "auto", so getInputObject inspects the body instead of
     * m_InputSettings.
     */
    public String getInputType() {
        if (m_InputType == null) {
            return INPUT_TYPE_AUTO;
        }
        return m_InputType;
    }

    public void setInputSettings(String InputSettings) {
        this.m_InputSettings = InputSettings;
    }

    public String getInputSettings() {
        return m_InputSettings;
    }
    
    /**
     * The cache is scoped to this page's URI and session. doStartTag treats a null result as "not
     * rendered yet".
     */
    public InputObject getCachedInputObject() {
        InputObjectCache cache = InputObjectCache.getInstance(m_merge.m_uri,pageContext.getSession());
        return cache.getInputObject(getCachedInputObjectName());
    }
    
    public void setCachedInputObject(InputObject input) {
        InputObjectCache cache = InputObjectCache.getInstance(m_merge.m_uri,pageContext.getSession());
        cache.setInputObject(getCachedInputObjectName(), input);
    }
    
    /**
     * For merge id "m1", m_Id "user" and property "email" this gives "m1.user.email"; inputId "2"
     * makes it "m1.user.email.2", which lets two tags on the same property keep separate entries.
     * The same string becomes the HTML input name. getCachedInputObjects finds these entries again
     * by the prefix "m1.user.", so objectId there must equal m_Id.
     */
    public String getCachedInputObjectName() {
        if (m_InputId == null) {            
            return m_merge.getId() + "." + m_Id + "." + m_Property;
        } else {
            return m_merge.getId() + "." + m_Id + "." + m_Property + "." + m_InputId;            
        }
    }
    
    /**
     * init() must run before the cache lookup because the cache key is built from m_merge, m_Id
     * and m_Property. A cache hit prints the stored input and skips the body, so doAfterBody does
     * not run for it. Any other error is printed inline and the body is still evaluated.
     * JspTagException is thrown only when the page writer itself fails.
     */
    public int doStartTag() throws JspException
    {
        init();

        try {
            // See if the InputObject has already been rendered in the page
            // and therefore is already stored in the Session so just return
            // the previously rendered InputObject
            InputObject cachedInputObject = getCachedInputObject();
            if (cachedInputObject != null) {
                pageContext.getOut().print(cachedInputObject.display());
                return SKIP_BODY;
            }
            
            // Argument checks run only in debug mode.
            if (m_Debug != null) {
                verifyArguments();
            }
        } catch (Exception e) {
            String errorMessage = "[Edit Tag Error, start (" + m_Id + "." + m_Property + "): " + e.getMessage() + "]";
            if (m_Debug != null) {
                m_Debug.log(errorMessage, e);
            }
            try {
                pageContext.getOut().print("<font color=red>" + errorMessage + "</font>");
            } catch (Exception e2) {
                throw new JspTagException(errorMessage);
            }
        }

        // The body is buffered so that getInputObject can read it as markup through
        // getBodyContent().
        return EVAL_BODY_BUFFERED;
    }

    /**
     * The input is fully configured before it is cached, so a later tag rendering the same key
     * gets a complete copy.
     */
    public String getResult(String body) throws JspException {
        // Get the object from the property, If empty then set to DisplayIfNull
        Object propertyValue = getPropertyValue();
        if (propertyValue == null) {
            propertyValue = getDisplayIfNull();
        }
        
        InputObject input = getInputObject();
        Filter filter = getFilter();
        input.setFilter(filter);
        input.setInputName(getCachedInputObjectName());
        
        // initialize/convert propertyValue to string (for hidden and text this is then display, for file it is new filename
        // for select it is ignored)
        input.setOriginalValue(filter.prepareForEdit(this, propertyValue));
        input.setPropertyName(getProperty());
        input.setIsPropertyMultiValue(isPropertyMultiValue());
        // Only the exact string "true" makes the input required. Any other value leaves the
        // InputObject's default unchanged.
        if (getRequired() != null && getRequired().equals("true")) {
            input.setIsRequired(true);
            input.setErrorMessageRequired(this.getErrorMessageRequired());
        }
        input.setErrorMessageInvalid(this.getErrorMessageInvalid());
        
        // Store the object in the cache so if another tag wants to show this object there is a consistent copy.
        setCachedInputObject(input);    
        
        return input.display();    
    }
  
    /**
     * The body is lower-cased, so attribute names and tag names match regardless of case. An
     * explicit inputType ignores the body and parses m_InputSettings instead. When that is null,
     * an empty table results and every optional setting keeps its default.
     */
    public InputObject getInputObject() throws JspException {
        // Create the proper InputObject type for this tag
        Hashtable args = null;
        
        String inputType = getInputType();
        String body = getBodyContent().getString().toLowerCase();
        
        if (inputType.equals(INPUT_TYPE_AUTO)) {
            // Determine the inputType based on the input body
            args = getInputArguments(body);  
            if (m_Debug != null) {
                m_Debug.log("Auto Input Type: " + args.get("type") + "||" + Util.join(",", args.keys()) + "====" + Util.join(",", args.values()));
            }

            // In auto mode a type attribute of text, checkbox or file wins over any textarea or
            // select tag in the body. If nothing matches, inputType stays "auto" and the final
            // branch throws.
            if (args.containsKey("type") && ((String)args.get("type")).equals(INPUT_TYPE_TEXT)) {
                inputType = INPUT_TYPE_TEXT;
                // Purposely ignore m_InputSettings if m_InputType == INPUT_TYPE_AUTO
            } else if (args.containsKey("type") && ((String)args.get("type")).equals(INPUT_TYPE_BOOLEAN_CHECKBOX)) {
                inputType = INPUT_TYPE_BOOLEAN_CHECKBOX;
                // Purposely ignore m_InputSettings if m_InputType == INPUT_TYPE_AUTO
            } else if (args.containsKey("type") && ((String)args.get("type")).equals(INPUT_TYPE_FILE)) {
                inputType = INPUT_TYPE_FILE;
                // Purposely ignore m_InputSettings if m_InputType == INPUT_TYPE_AUTO
                
            } else if (body.indexOf("<textarea") > -1 || body.indexOf("< textarea") > -1) {
                inputType = INPUT_TYPE_TEXTAREA;
            } else if (body.indexOf("<select") > -1 || body.indexOf("< select") > -1) {
                inputType = INPUT_TYPE_SELECT;
            }
        } else {
            // Use the InputSettings for args because there is no body
            args = getInputArguments(getInputSettings());
        }

        if (inputType.equals(INPUT_TYPE_TEXT)) {
            InputText input = new InputText();
            
            // An absent attribute yields NEGATIVE_ONE, so the setter is skipped and the
            // InputObject's own default applies.
            Integer size = Util.toInteger((String)args.get("size"), NEGATIVE_ONE);

            if (size.intValue() > 0) {
                input.setSize(size);
            }

            Integer maxlength = Util.toInteger((String)args.get("maxlength"), NEGATIVE_ONE);
            // Unlike size, rows and cols, a maxlength of 0 is passed on.
            if (maxlength.intValue() >= 0) {
                input.setMaxLength(maxlength);
            }

            return input;
        } else if (inputType.equals(INPUT_TYPE_TEXTAREA)) {
            InputTextArea input = new InputTextArea();
            Integer rows = Util.toInteger((String)args.get("rows"), NEGATIVE_ONE);

            if (rows.intValue() > 0) {
                input.setRows(rows);
            }
            
            Integer cols = Util.toInteger((String)args.get("cols"), NEGATIVE_ONE);
            if (cols.intValue() > 0) {
                input.setCols(cols);
            }

            return input;
        } else if (inputType.equals(INPUT_TYPE_FILE)) {
            InputFile input = new InputFile();
            return input;
        } else if (inputType.equals(INPUT_TYPE_BOOLEAN_CHECKBOX)) {
            InputBooleanCheckbox input = new InputBooleanCheckbox();
            return input;
        } else if (inputType.equals(INPUT_TYPE_SELECT)) {
            InputSelect input = new InputSelect();
            Integer size = Util.toInteger((String)args.get("size"), NEGATIVE_ONE);

            if (size.intValue() > 0) {
                input.setSize(size);
            }

            // Whether the select allows multiple values comes from the property, not from the HTML
            // "multiple" attribute. A mismatch only produces a debug warning.
            boolean isPropertyMultiValue = isPropertyMultiValue();
            input.setIsMultiple(isPropertyMultiValue);

            if (m_Debug != null) {
                if (body.indexOf("multiple") >= 0) {
                    if (!isPropertyMultiValue) {
                        m_Debug.log("<FONT COLOR=red><B>Warning select list is multiple in html but not in real object<B></font>");
                    }
                } else if (isPropertyMultiValue) {
                    m_Debug.log("<FONT COLOR=red><B>Warning select list is not multiple in html but multiple in real object<B></font>");
                }
            }

            if (m_Debug != null) {
                m_Debug.log("<FONT COLOR=red><B>Select list options: " + getSelectOptions());
            }
            input.setOptions(getSelectOptions());
            input.setSelectOptionsMessage(getSelectOptionsMessage());
            return input;
        } else {
            throw new JspException("Unable to determine Input Object Type: " + inputType);
        }
    }

    /**
     * Parses name=value pairs. For example, <input type="text" size=20> gives {type=text,
     * size=20}, and a later duplicate name overwrites an earlier one. Null input returns an empty
     * table. An '=' at position 0 is skipped because the loop requires index > 0.
     */
    public Hashtable getInputArguments(String value) {
        Hashtable results = new Hashtable();  // used for return result
        
        if (value == null) { return results; };
    
        // Before parsing, strip whitespace out
        value = Util.toSingleSpace(value);

        int length = value.length();

        int start;
        int end;
        for (int index = value.indexOf("=",0); index > 0;index=value.indexOf("=",index+1)) {
            
            // Scans back over at most one space, then to the previous space or '<', or to position
            // 0. With no '<', as in the settings string "size=20 maxlength=40", the first name
            // starts at 0.
            start = index - 1;
                
            // Go past any white space
            if (value.charAt(start) == ' ') {
                start--;
            }
    
            // Go back until we get to a space or a <
            char c = value.charAt(start);
            for (; start > 0 && c != ' ' && c != '<'; start--, c = value.charAt(start)) {};

            String arg = value.substring(start,index).trim();
            
            // Skips at most one space. If the first value character is a single or double quote,
            // the value runs to the matching quote; otherwise it runs to a space or '>'.
            end = index + 1;
            // Go past any white space            
            if (value.charAt(end) == ' ') {
                end++;
            }
            
            // Determine if the value should end with a space or a quote
            char endChar = ' ';
            c = value.charAt(end);
            
            // Now go forward until we get to the endChar or a >
            StringBuffer argValue = new StringBuffer();
            for (end++; end < length && c != endChar && c != '>'; c = value.charAt(end), end++) {
                if (endChar == ' ') {
                    if (c == '\'') {
                        endChar = '\'';
                    } else if (c == '"') {
                        endChar = '"';
                    } else {
                        argValue.append(c);
                    }
                } else {
                    argValue.append(c);                    
                }
            }
            // The loop stops with the last character read into c but not yet appended. For
            // "size=20" with no closing '>', this adds the final '0' to give "20".
            if (end == length && c != endChar && c != '>') {
                argValue.append(c);
            }
            results.put(arg,argValue.toString());
            if (m_Debug != null) {                
                m_Debug.log("InputObject Arg: " + arg + ", " + argValue.toString());
            }
        }
        return results;
    }

    /**
     * Writes the rendered input to the enclosing writer instead of the body. Returning SKIP_BODY
     * means the body is evaluated only once.
     */
    public int doAfterBody() throws JspException
    {
        String body;

        try {
            BodyContent bc = getBodyContent();

            if (bc == null) { // nothing to evaluate
                return SKIP_BODY;
            }

            body = bc.getString();
            JspWriter out = bc.getEnclosingWriter();
            
            if (body != null) {
                String result = getResult(body);
                if (m_Debug != null) {
                    m_Debug.log(this.getClass() + ": id = " + m_Id + ", property = " + m_Property);
                }
                out.print(result);
            }
        } catch (Exception e) {
            String errorMessage = "[Edit Tag Error, body (" + m_Id + "." + m_Property + "): " + e.getMessage() + "]";
            if (m_Debug != null) {
                m_Debug.log(errorMessage, e);
            }
            try {
                getBodyContent().getEnclosingWriter().print(errorMessage);
            } catch (Exception e2) {
                throw new JspTagException(errorMessage);
            }
        }

        return SKIP_BODY;
    }

    /**
     * Prefix lookup, so every cached input for this object is returned, including those whose
     * names carry an inputId suffix.
     */
    public Collection getCachedInputObjects(HttpServletRequest request, JspMerge merge, String objectId) {
        // First get all the InputObjects from the session
        InputObjectCache cache = InputObjectCache.getInstance(request);
        Collection cachedInputObjects = cache.getInputObjectsStartingWith(merge.getId()+"."+objectId+".");
        return cachedInputObjects;
    }

    // Special method to allow child class to create an object and set it from the property
    public Vector setFromRequest(HttpServletRequest request, JspMerge merge, String objectId, Entity entity) throws Exception {
        Collection cachedInputObjects = getCachedInputObjects(request, merge, objectId);
        
        int debugLevel = JspDebug.getDebugLevel();
        // When the global debug level is nonzero, m_Debug is replaced with one built from this
        // request.
        if (debugLevel != JspDebug.DEBUG_NONE) {
            m_Debug =  new JspDebug(request);
        }

        Vector errors = new Vector();

        // Next setup these objects from the request and set them into the entity
        boolean isMultipart = false;
        MultipartRequest multi = null;
        // The request is parsed as a multipart upload only for a POST with a multipart/form-data
        // content type. Files are saved under the "filesystem.upload" directory.
        if ( ("POST".equals(request.getMethod())) && (request.getContentType().trim().startsWith("multipart/form-data"))) {
            isMultipart = true;
            if (m_Debug != null) {
                m_Debug.log("Handling file uploads");
            }
            try {
                multi = new MultipartRequest(request, Config.getProperty(Config.S_FILESYSTEM_UPLOAD));
                m_multipartRequest = multi;
            } catch (java.lang.Exception e) {
                multi = null;
                // Parse failures become user-facing messages. An ArrayIndexOutOfBoundsException is
                // reported as an oversized document.
                if (e instanceof ArrayIndexOutOfBoundsException) {
                    errors.add("Document too large<BR>Please keep the size of your document under 200k");
                } else {
                    errors.add("An error has occured, please make sure the file exists: " + e);
                }
            }
        }

        // Now set all the values from the request
        if (m_Debug != null) {
            m_Debug.log("Fetching cached input objects("+ merge.getId()+"."+objectId +"): " + cachedInputObjects.size());
        }
        
        InputObject inputObject;
        for (Iterator it = cachedInputObjects.iterator(); it.hasNext();) {
            inputObject = (InputObject)it.next();
                
            // For multipart/form-data bodies the servlet request does not expose form fields as
            // parameters, so the values must come from the MultipartRequest.
            if (isMultipart) {
                inputObject.setFromRequest(multi);
            } else {
                inputObject.setFromRequest(request);
            }

            if (m_Debug != null) {
                m_Debug.log("Input Object: " + inputObject.getPropertyName() + ", " + inputObject.getInputName() + ", " + inputObject.getFilter() + ", " + inputObject.getOriginalValue() + ", " + inputObject.getNewValue());
            }
            
            // An input with validation errors is not written to the entity. A failed
            // setPropertyValue records the invalid-value message both on the input and in the
            // returned list.
            if (inputObject.hasErrors()) {
                errors.add(inputObject.getErrors());
            } else {
                try {
                    // Now set the property on the entity
                    setPropertyValue(entity, inputObject);
                } catch (Exception e) {
                    if (m_Debug != null) {
                        m_Debug.log("  error: " + e.getMessage(), e);
                    }                    
                    inputObject.addError(inputObject.getErrorMessageInvalid());
                    errors.add(inputObject.getErrorMessageInvalid());
                }
            }
        }
        
        return errors;
    }

    public abstract Object setPropertyValue(Entity entity, InputObject inputObject) throws Exception;
    public abstract boolean isPropertyMultiValue() throws JspTagException;
}
