/*
 * Writes the debug log text gathered for the current session into the page where the tag sits and
 * skips the tag body; any failure is rethrown as a JspTagException.
 */
package com.valdatra.customtag;

import com.valdatra.util.jsp.JspDebug;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class MergeFlushDebugLogsTag extends BodyTagSupport
{
  public int doStartTag() throws JspException {
    try {
      JspDebug debug=new JspDebug(pageContext.getSession());
      pageContext.getOut().print(debug.flushLogs());
      return(SKIP_BODY);
    } catch(Exception ex){
      throw new JspTagException("MergeFlushDebugLogs: " + ex.getMessage());
    }
  }
}
