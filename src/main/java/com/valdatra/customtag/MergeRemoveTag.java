package com.valdatra.customtag;

import com.valdatra.util.jsp.JspDebug;
import com.valdatra.util.jsp.JspMerge;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Shows its body only when a named token has no value in the merge data looked up by fromRows, so
 * markup can be dropped wherever that token is set. doStartTag decides whether to evaluate the
 * body, and doAfterBody writes the buffered body to the enclosing writer in a single pass.
 */
public class MergeRemoveTag extends BodyTagSupport
{
  /**
   * Created only when debugging is on; each use below sits behind the same debug-level check.
   */
  JspDebug m_Debug=null;
  private String m_IfTokenExists;
  public void setIfTokenExists(String value) { m_IfTokenExists=value; }
  private String m_FromRows;
  public void setFromRows(String value) { m_FromRows=value; }

  public int doStartTag() throws JspException {
    if(JspDebug.getDebugLevel()!=JspDebug.DEBUG_NONE) m_Debug=new JspDebug(pageContext.getSession());
    try {
      // With no token name there is nothing to test, so the body is dropped, the same result as
      // when no merge data is found.
      if(m_IfTokenExists==null) return(SKIP_BODY);

      JspMerge merge=JspMerge.getInstance(pageContext.getSession(),m_FromRows);
      if(merge==null) return(SKIP_BODY);

      Object value=merge.getToken(m_IfTokenExists);
      if(value!=null) {
        if(JspDebug.getDebugLevel()!=JspDebug.DEBUG_NONE) {
          m_Debug.log("MergeRemove, removing - token defined: " + m_IfTokenExists + ", " + value);
        }
        return(SKIP_BODY);
      }
      if(JspDebug.getDebugLevel()!=JspDebug.DEBUG_NONE) {
        m_Debug.log("MergeRemove, not removing - token undefined: " + m_IfTokenExists);
      }
      return(EVAL_BODY_TAG);

    } catch(Exception ex){
      throw new JspTagException("Merge: " + ex.getMessage());
    }
  }

  public int doAfterBody() throws JspException {
    try {
      BodyContent bc = getBodyContent();
      if (bc == null) return SKIP_BODY;

      String body = bc.getString();
      JspWriter out = bc.getEnclosingWriter();

      // The body was buffered, so printing it to the enclosing writer is what puts it on the page;
      // returning SKIP_BODY keeps it to one pass.
      out.print(body);
    } catch (IOException ioe) {
      throw new JspException("Error:" + ioe.getMessage());
    }

    return SKIP_BODY;
  }
}
