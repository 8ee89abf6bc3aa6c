/*
 * Extends the Struts textarea tag so that its date format, search type, validation, required flag
 * and unique id are registered on the form bean under Constants.BEAN_KEY before the textarea is
 * written. Property names pass through StrutsUtil.convertPropertyNameToFormName whenever they are
 * set. Unlike the text tag, it handles no option lists.
 */
package com.valdatra.struts.taglib;

import com.valdatra.struts.form.DynaObjectForm;
import com.valdatra.struts.form.DynaSearchForm;
import com.valdatra.struts.util.StrutsUtil;
import com.valdatra.util.Util;
import com.valdatra.util.jsp.JspDebug;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

import org.apache.log4j.Logger;
import org.apache.struts.taglib.html.Constants;
import org.apache.struts.taglib.html.TextareaTag;

public class ZTextareaTag extends TextareaTag {
  // Use Log4j for logging 
  private static Logger m_log = Logger.getLogger(ZTextareaTag.class);

  public String m_dateFormat;
  public String m_searchType;
  public String m_validate;
  public String m_isRequired;
  public String m_uniqueId;

  protected JspDebug m_jspd;

  /**
   * Sets the property, converted to the name used by the form bean.
   */
  @Override
  public void setProperty(String propertyName) {
    // Also runs for the uid set in doStartTag, so that name is converted as well.
    super.setProperty(StrutsUtil.convertPropertyNameToFormName(pageContext, propertyName));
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
   * Registers the unique id, date format, search type, validation and required flag
   * on the form bean
   * @throws JspException
   */
  @Override
  public int doStartTag() throws JspException { 
    // The debug key uses the property from before any unique id replaces it.
    m_jspd = new JspDebug((HttpServletRequest)pageContext.getRequest(), m_log, "zl.textTag." + getProperty());

    // Check for unique id
    String uniqueId = getZlUniqueId();
    // Handled first so that the date format, search type, validate and required registrations
    // below are all keyed by the registered uid.
    if (!Util.isBlankOrNull(uniqueId)) {
      // A bean that is not a DynaObjectForm fails this cast. A missing bean fails with a
      // NullPointerException at the registerUid call.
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
			// This branch alone requires a DynaSearchForm.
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
    
    // check for is required flag
    String isRequired = getZlIsRequired();
    if (isRequired != null) {
			DynaObjectForm form = (DynaObjectForm) pageContext.findAttribute(Constants.BEAN_KEY);
			m_jspd.log("Property is required: " + getProperty() + ", " + isRequired + ", " + form);
			// The attribute text is turned into a boolean before it is stored for this property.
			form.setIsRequired(getProperty(), Util.getBooleanFromString(isRequired));
    }

    // The textarea is rendered only after all registrations, using the final property name.
    return super.doStartTag();
  } 
}
