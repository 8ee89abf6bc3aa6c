package com.valdatra.struts.taglib;

import com.valdatra.struts.form.DynaObjectForm;
import com.valdatra.struts.form.DynaSearchForm;
import com.valdatra.struts.util.StrutsUtil;
import com.valdatra.util.Util;
import com.valdatra.util.jsp.JspDebug;

import javax.servlet.http.HttpServletRequest;

public class ZPasswordTag
  extends org.apache.struts.taglib.html.PasswordTag
{

  // Static members
  private static org.apache.log4j.Logger m_log = org.apache.log4j.Logger.getLogger(ZPasswordTag.class);

  /**
   * Class members
   */
  public String m_searchType;
  public String m_validate;
  public String m_isRequired;
  public String m_uniqueId;

  /**
   * Setup the debug object
   */
  protected JspDebug m_jspd;

  public ZPasswordTag()
  {

    super();
  }

  public void setProperty(String propertyName)
  {
    super.setProperty(StrutsUtil.convertPropertyNameToFormName(pageContext,propertyName));
  }


  /**
   * Get/Set the search type.
   */
  public void setZlSearchType(String type) {
    m_searchType = type;
  }

  public String getZlSearchType() {
    return(m_searchType);
  }


  /**
   * Get/Set the validate parameter.
   */
  public void setZlValidate(String validate){
    m_validate = validate;
  }

  public String getZlValidate() {
    return(m_validate);
  }


  /**
   * Get/Set the isRequired parameter.
   */
  public void setZlIsRequired(String isRequired){
    m_isRequired = isRequired;
  }

  public String getZlIsRequired() {
    return(m_isRequired);
  }


  /**
   * Get/Set the uniqueId parameter. If this is set, then the property
   * is registered with the form under this unique id.
   */
  public void setZlUniqueId(String uniqueId){
    m_uniqueId = uniqueId;
  }

  public String getZlUniqueId() {
    return(m_uniqueId);
  }


  public int doStartTag() throws javax.servlet.jsp.JspException {
    m_jspd = new JspDebug((HttpServletRequest)pageContext.getRequest(), m_log, "zl.textTag." + getProperty());

    // If the uniqueId is passed, register it with the form.
    String uniqueId = this.getZlUniqueId();
    if (!Util.isBlankOrNull(uniqueId))
    {
        DynaObjectForm form = (DynaObjectForm)pageContext.findAttribute(org.apache.struts.taglib.html.Constants.BEAN_KEY);
        String uid = form.registerUid(uniqueId, getProperty());
        m_jspd.log("Unique Id: " + getProperty() + " = " + uid + ", " + form);
        this.setProperty(uid);
    }

    // If the searchType was passed get it and save it
    String searchType = null;
    searchType = getZlSearchType();
    if (searchType != null) {
      DynaSearchForm form = (DynaSearchForm)pageContext.findAttribute(org.apache.struts.taglib.html.Constants.BEAN_KEY);
      m_jspd.log("Search Type: " + getProperty() + ", " + searchType + ", " + form);
          form.setSearchType(this.getProperty(), searchType);
    }


    // If the validate was set, get it and save it into the form
    String validate;
    validate = getZlValidate();
    if (validate != null) {
      DynaObjectForm form = (DynaObjectForm)pageContext.findAttribute(org.apache.struts.taglib.html.Constants.BEAN_KEY);
      m_jspd.log("Validate Property: " + getProperty() + ", " + validate + ", " + form);
      form.setValidate(this.getProperty(), validate);
    }

    // If the isRequired value was set, get and save it
    String isRequired;
    isRequired = getZlIsRequired();
    if (isRequired != null) {
      DynaObjectForm form = (DynaObjectForm)pageContext.findAttribute(org.apache.struts.taglib.html.Constants.BEAN_KEY);
      m_jspd.log("Property is required: " + getProperty() + ", " + isRequired + ", " + form);
      form.setIsRequired(getProperty(), Util.getBooleanFromString(isRequired));
    }

    return super.doStartTag();

  }

}
