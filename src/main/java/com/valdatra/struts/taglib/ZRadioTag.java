package com.valdatra.struts.taglib;

import com.valdatra.struts.util.StrutsUtil;
import com.valdatra.util.jsp.JspDebug;

public class ZRadioTag
  extends org.apache.struts.taglib.html.RadioTag
{

  // Static members
  private static org.apache.log4j.Logger m_log = org.apache.log4j.Logger.getLogger(ZRadioTag.class);

  /**
   * Setup the debug variables
   */
  protected JspDebug m_jspd;
	
  protected String m_originalPropertyName;

  public ZRadioTag()
  {

    super();
  }

  public void setProperty(String propertyName)
  {
    m_originalPropertyName = propertyName;
    m_log.debug("RadioTag setProperty");
    // Keep the original name so it can be converted again in doStartTag
    super.setProperty(StrutsUtil.convertPropertyNameToFormName(pageContext,propertyName));
  }

  public int doStartTag() throws javax.servlet.jsp.JspException
  {
    m_log.debug("RadioTag doStartTag.setProperty");
    // Convert the property to deal with the index
    super.setProperty(StrutsUtil.convertPropertyNameToFormName(pageContext,m_originalPropertyName));

    return super.doStartTag();
  }

}
