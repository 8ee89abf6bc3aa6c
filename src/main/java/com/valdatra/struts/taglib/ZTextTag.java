/*
 * Extends the Struts text input tag so that its extra zl attributes are registered on the form
 * bean before the field is rendered. The bean is the one stored under Constants.BEAN_KEY, which
 * the enclosing Struts form tag places in the page context. Subclasses supply option lists through
 * getSelectOptionValues. When a list is named and found, the form stores the list and a translate
 * flag under the property. doStartTag does all registration first and only then hands off to
 * TextTag to write the input.
 */
package com.valdatra.struts.taglib;

import com.valdatra.struts.form.DynaObjectForm;
import com.valdatra.struts.form.DynaSearchForm;
import com.valdatra.struts.util.StrutsUtil;
import com.valdatra.util.Util;
import com.valdatra.util.jsp.JspDebug;

import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

import org.apache.log4j.Logger;
import org.apache.struts.taglib.html.Constants;
import org.apache.struts.taglib.html.TextTag;

public abstract class ZTextTag extends TextTag {
  // Use Log4j for logging 
  private static Logger m_log = Logger.getLogger(ZTextTag.class);

  /**
   * Sets the property, converted to the name used by the form bean.
   */
  @Override
  public void setProperty(String propertyName) {
    // Each value stored through this setter is converted, including the uid that doStartTag passes
    // back in, so the stored name is the one the form bean uses.
    super.setProperty(StrutsUtil.convertPropertyNameToFormName(pageContext, propertyName));
  }

  public String m_selectOptionsList = null;
  public Vector m_selectOptions;
  public String m_dateFormat;
  public String m_searchType;
  public String m_validate;
  public String m_isRequired;
  public String m_uniqueId;

  protected JspDebug m_jspd;

  public void setZlSelectOptionsList(String name) {
    m_selectOptionsList = name;
    // A blank or null name skips the lookup and leaves m_selectOptions unchanged; otherwise the
    // subclass lookup runs as soon as the attribute is set.
    if (!Util.isBlankOrNull(name)) {
      m_selectOptions = getSelectOptionValues(name);
    }
  }

  public String getZlSelectOptionsList() {
    return m_selectOptionsList;
  }

  public void setZlDateFormat(String format) {
    m_dateFormat = format;
  }

  public String getZlDateFormat() {
    return m_dateFormat;
  }

  public void setZlSearchType(String type) {
    m_searchType = type;
  }

  public String getZlSearchType() {
    return m_searchType;
  }

  public void setZlValidate(String validate) {
    m_validate = validate;
  }

  public String getZlValidate() {
    return m_validate;
  }

  public void setZlIsRequired(String isRequired) {
    m_isRequired = isRequired;
  }

  public String getZlIsRequired() {
    return m_isRequired;
  }

  public void setZlUniqueId(String uniqueId) {
    m_uniqueId = uniqueId;
  }

  public String getZlUniqueId() {
    return m_uniqueId;
  }



  /**
   * Maps a list name to its options. A null return makes doStartTag only log a warning and
   * register nothing for that list.
   */
  public abstract Vector getSelectOptionValues(String name);


  /**
   * Registers the unique id, date format, search type, validation, select options and
   * required flag on the form bean
   * @throws JspException
   */
  @Override
  public int doStartTag() throws JspException { 
    // The debug key is built from the property before any unique id replaces it.
    m_jspd = new JspDebug((HttpServletRequest)pageContext.getRequest(), m_log, "zl.textTag." + getProperty());

    // Check for unique id
    String uniqueId = getZlUniqueId();
    // Runs first so that every later registration in this method uses the uid returned by
    // registerUid as the property name.
    if (!Util.isBlankOrNull(uniqueId)) {
      // Needs a DynaObjectForm under Constants.BEAN_KEY. Any other bean type fails this cast, and
      // a missing bean fails with a NullPointerException when registerUid is called.
      DynaObjectForm form = (DynaObjectForm) pageContext.findAttribute(Constants.BEAN_KEY);
      String uid = form.registerUid(uniqueId, getProperty());
      m_jspd.log("Unique Id: " + getProperty() + " = " + uid + ", " + form);
      setProperty(uid);
    }

    // check for date format
    String format = getZlDateFormat();
    if (format != null) {
			DynaObjectForm form = (DynaObjectForm) pageContext.findAttribute(Constants.BEAN_KEY);
			m_jspd.log("Date Property: " + getProperty() + ", " + format + ", " + form);
			form.setDateFormat(getProperty(), format);
    } 

    // check for search type
    String searchType = getZlSearchType();
    if (searchType != null) {
			// Search types need the bean to be a DynaSearchForm, a narrower type than the one the
			// other branches cast to.
			DynaSearchForm form = (DynaSearchForm) pageContext.findAttribute(Constants.BEAN_KEY);
			m_jspd.log("Search Type: " + getProperty() + ", " + searchType + ", " + form);
			form.setSearchType(getProperty(), searchType);
    } 

    // check for validate
    String validate = getZlValidate();
    if (validate != null) {
			DynaObjectForm form = (DynaObjectForm) pageContext.findAttribute(Constants.BEAN_KEY);
			m_jspd.log("Validate Property: " + getProperty() + ", " + validate + ", " + form);
			form.setValidate(getProperty(), validate);
    } 
    
    // check for select list
    String selectOptionsList = getZlSelectOptionsList();
    if (selectOptionsList != null) {
	  	// Calls the subclass again rather than reusing m_selectOptions from the setter.
	  	Vector selectOptions = getSelectOptionValues(getZlSelectOptionsList());
	  	if (selectOptions == null)
	  		m_jspd.warn("Select option is not defined: " + selectOptionsList);
	  	else {
				m_jspd.warn("Select option: " + selectOptionsList);
				DynaObjectForm form = (DynaObjectForm) pageContext.findAttribute(Constants.BEAN_KEY);
				form.setSelectOptions(getProperty(), selectOptions);
				// indicate we need to do content conversion
				form.setTranslateSelectOptions(getProperty(), Boolean.TRUE);
      }
    }

    // check for is required flag
    String isRequired = getZlIsRequired();
    if (isRequired != null) {
			DynaObjectForm form = (DynaObjectForm) pageContext.findAttribute(Constants.BEAN_KEY);
			m_jspd.log("Property is required: " + getProperty() + ", " + isRequired + ", " + form);
			form.setIsRequired(getProperty(), Util.getBooleanFromString(isRequired));
    }

    // TextTag renders only after every registration above, so it sees the final, possibly
    // uid-based property name.
    return super.doStartTag();
  } 
}
