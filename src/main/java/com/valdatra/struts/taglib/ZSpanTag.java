package com.valdatra.struts.taglib;

import com.valdatra.util.Util;
import com.valdatra.util.jsp.JspDebug;

import java.math.BigDecimal;

import javax.servlet.jsp.JspException;

import org.apache.log4j.Logger;
import org.apache.struts.util.RequestUtils;
import org.apache.struts.util.ResponseUtils;

/**
 * <p>Generates <code>&lt;span&gt;</code> and changes the style based on the positive, negative, or zero-ness of a value</p>
 *
 */
public abstract class ZSpanTag extends ZWriteTag {
  // Use Log4j for logging
  private static Logger m_log = Logger.getLogger(ZSpanTag.class);
  
  protected JspDebug m_jspd;
  
  /**
   * Used when m_scale is not an integer, so "abc" rounds to 2 places.
   */
  private static Integer S_DEFAULT_SCALE = new Integer(2);

  /**
   * The style of the output
   */
  public String m_style;

  /**
   * The class of the output
   */
  public String m_styleClass;
  
  /**
   * The class to be used if the value is positive
   */
  public String m_styleClassIfPositive;
  
  /**
   * The class to be used if the value is negative
   */
  public String m_styleClassIfNegative;
  
  /**
   * The class to be used if the value is zero
   */
  public String m_styleClassIfZero;
  
  /**
   * The style to be used if the value is positive
   */
  public String m_styleIfPositive;
  
  /**
   * The style to be used if the value is negative
   */
  public String m_styleIfNegative;
  
  /**
   * The style to be used if the value is zero
   */
  public String m_styleIfZero;

  /**
   * The scale the value is rounded to before checking its sign
   */
  public String m_scale;

  public void setStyle(String view) {
    m_style = view;
  }

  public String getStyle() {
    return m_style; 
  }

  
  public void setStyleClass(String view) {
    m_styleClass = view;
  }

  public String getStyleClass() {
    return m_styleClass;
  }  

  public void setStyleClassIfPositive(String styleClass) {
    m_styleClassIfPositive = styleClass;
  }
  public String getStyleClassIfPositive() {
    return m_styleClassIfPositive;
  }  
  
  public void setStyleClassIfNegative(String styleClass) {
    m_styleClassIfNegative = styleClass;
  }
  public String getStyleClassIfNegative() {
    return m_styleClassIfNegative;
  }  

  public void setStyleClassIfZero(String styleClass) {
    m_styleClassIfZero = styleClass;
  }
  public String getStyleClassIfZero() {
    return m_styleClassIfZero;
  }  

  public void setStyleIfPositive(String style) {
    m_styleIfPositive = style;
  }
  public String getStyleIfPositive() {
    return m_styleIfPositive;
  }  
  
  public void setStyleIfNegative(String style) {
    m_styleIfNegative = style;
  }
  public String getStyleIfNegative() {
    return m_styleIfNegative;
  }  

  public void setStyleIfZero(String style) {
    m_styleIfZero = style;
  }
  public String getStyleIfZero() {
    return m_styleIfZero;
  }  

  public void setScale(String scale) {
    m_scale = scale;
  }
  public String getScale() {
    return m_scale;
  }  



  /**
   * Override doStartTag to be able to set style
   */
  @Override
  public int doStartTag() throws JspException {
    Object value = null;
    if (getProperty() != null) {
      // With a property, the value is looked up across scopes; without one, only the request
      // attribute named getName() is read.
      value = RequestUtils.lookup(pageContext, getName(), getProperty(), null);
    } else {
      value = pageContext.getRequest().getAttribute(getName());
    }
    
    String styleClass = m_styleClass;
    String style = m_style;
    // A null value keeps m_styleClass and m_style unchanged.
    if (value != null) {
      BigDecimal decimal = Util.toBigDecimal(value.toString(), null);
      // Rounding happens only when a scale is set. With scale "2", 0.004 becomes 0.00 and counts
      // as zero, and -0.005 becomes -0.01 (HALF_UP rounds away from zero) and counts as negative.
      // Without a scale, 0.004 counts as positive.
      if (decimal != null && m_scale != null) {
        Integer scale = null;
        try {
          scale = Integer.valueOf(m_scale);
        } catch (NumberFormatException e) {
          scale = S_DEFAULT_SCALE;
        }
        decimal = decimal.setScale(scale.intValue(), BigDecimal.ROUND_HALF_UP);
      }
      
      // A value that does not convert to a number falls into the zero branch.
      if (decimal != null && decimal.doubleValue() != 0) {
         
        if (decimal.doubleValue() > 0) {
          // Each sign-specific attribute overrides the base only when set; unset ones keep the
          // base class or style.
          if (m_styleClassIfPositive != null) {
            styleClass = m_styleClassIfPositive;
          }
          if (m_styleIfPositive != null) {
            style = m_styleIfPositive;
          }
        } else {
          if (m_styleClassIfNegative != null) {
            styleClass = m_styleClassIfNegative;
          }
          if (m_styleIfNegative != null) {
            style = m_styleIfNegative;
          }
        }
      } else {
        if (m_styleClassIfZero != null) {
          styleClass = m_styleClassIfZero;
        }
        if (m_styleIfZero != null) {
          style = m_styleIfZero;
        }
      }
    }
    
    // Write out span
    StringBuffer results = new StringBuffer();
    results.append("<span");
    // Class and style are written as given, without HTML filtering.
    if (styleClass != null) {
      results.append(" class=\"");
      results.append(styleClass);
      results.append("\"");
    }
     if (style != null) {
      results.append(" style=\"");
      results.append(style);
      results.append("\"");
    }
    results.append(">");
    ResponseUtils.write(pageContext, results.toString());
    // The value written by super sits between the opening and closing span, and its return code is
    // passed through unchanged.
    int returnValue = super.doStartTag();
    
    ResponseUtils.write(pageContext, "</span>");

    return returnValue;
  }


  
}
