package com.valdatra.struts.taglib;

import com.valdatra.struts.util.StrutsUtil;
import com.valdatra.template.TokenReplacer;
import com.valdatra.util.Util;
import com.valdatra.util.jsp.JspDebug;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * Replace a token in the body with the value of a bean or property. The token is
 * specified by the "replaceText" attribute and is replaced by the value looked up
 * with "name" and "property".
 * If the attribute "defaultIfNull" is set, it will replace the value if it is 
 * null. If no value is found, it will replace the string 
 * with "". Unlike write, this tag requires that the enclosing tag contains the body
 * in which the "replaceText" string exists.
 */
public class ZReplaceTag
	extends javax.servlet.jsp.tagext.BodyTagSupport
{
 
  // Static members
  private static org.apache.log4j.Logger m_log = org.apache.log4j.Logger.getLogger(ZReplaceTag.class);

  // Class Members
  protected String    m_replaceText;
  protected String    m_name;
  protected String    m_property;
  protected String    m_defaultIfNull;
  protected String    m_convert;

  /**
   * Set the token to search and replace in the body of the enclosing tag.
   */

  public void setReplaceText(String replaceText) 
	{
		m_replaceText = replaceText;
	}

  /**
   * Set the name of the value bean to use
   */
  public void setName(String name)
  {
    m_name = name;
  }
  
  /**
   * Set the name of the property in the value bean to use
   */
  public void setProperty(String propertyName)
  {
    m_property = StrutsUtil.convertPropertyNameToFormName(pageContext,propertyName);
  }
  
  /**
   * Set the default value if the value or property is null
   */
  public void setDefaultIfNull(String defaultIfNull)
  {
    m_defaultIfNull = defaultIfNull;
  }

  /**
   * Set the conversion type. Default is noconversion.
   * "wikiToHtml" - will convert the text from a wiki format to html
   */
  public void setConvert(String convert)
  {
    m_convert = convert;
  }

  /**
   * To filter or not the value.
   */
  protected boolean filter = true;

  /**
   * Get whether to filter the value.
   */
  public boolean getFilter()
  {
    return filter;
  }

  /**
   * Set whether to filter the value. Default is true.
   **/
  public void setFilter(boolean filter)
  {
    this.filter = filter;
  }



  /**
   * Debug Helper routines
   */
  JspDebug m_debug = null;
  
  public int doStartTag() throws javax.servlet.jsp.JspException {
    
    // Try and initialize the JspDebug object, only if the jsp debug level is > 0
    if (JspDebug.getDebugLevel() != JspDebug.DEBUG_NONE) {
      m_debug = new JspDebug(pageContext.getSession());
    }
    
    // This flag means process the inner body of this tag
    return(javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_TAG);
  }

  public int doAfterBody() throws javax.servlet.jsp.JspException
  {
    try
    {
      BodyContent bc = getBodyContent();
      if (bc == null)
        return (javax.servlet.jsp.tagext.Tag.SKIP_BODY);

      String body = bc.getString();
      JspWriter out = bc.getEnclosingWriter();

      if (body != null)
      {
          Object value = null;
          if (m_property != null)
          {
              value = org.apache.struts.util.RequestUtils.lookup(pageContext,m_name,m_property,null);
          }
          else
          {
              value = pageContext.getRequest().getAttribute(m_name);

              if (null == value)
              {
                  value = org.apache.struts.util.RequestUtils.lookup(pageContext,m_name,null);
                  // Only use the looked up bean if it is a String
                  if (!(value instanceof String)) {
                    value = null;
                  }
              }
          }
          
          if (value == null)
          {
              value = m_defaultIfNull;
          }

          if (JspDebug.getDebugLevel() != JspDebug.DEBUG_NONE) {
            m_debug.log("Replaced text with value: " + m_replaceText + ", " + value);
          }

          if (value != null)
          {
              String output = value.toString();
              if (filter)
              {
                  output = org.apache.struts.util.ResponseUtils.filter(output);
              }

              if (m_convert != null && m_convert.equals("wikiToHtml")) {
                output = convertWikiToHtml(output);
              }

              body = TokenReplacer.searchReplaceString(body, m_replaceText, output);
          } else {
              body = TokenReplacer.searchReplaceString(body, m_replaceText, "");
          }

          out.print(body);
      }
    }

    catch(IOException ioe)
    {
      throw new JspException("Error:" + ioe.getMessage());
    }
    catch(Exception e)
    {
      String errorMessage ="ZReplaceTag: Bean Name ->" +m_name+", " +" Property Name -> " + m_property + ", " + Util.getStackTrace(e);
      m_log.error(errorMessage, e);
      throw new JspException(errorMessage);
    }

    return (javax.servlet.jsp.tagext.Tag.SKIP_BODY);
  }

  

  protected String convertWikiToHtml(String value) throws java.lang.Exception
  {

    return Util.convertWikiToHtml(".", value);

  }



}
