package com.valdatra.customtag;

import com.valdatra.template.TokenReplacer;
import com.valdatra.util.jsp.JspDebug;
import com.valdatra.util.jsp.JspMerge;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Outputs the value of a named token from the merge data selected by fromRows, or substitutes it
 * into the tag body. Without replaceText, doStartTag prints the value itself; with it, the body is
 * evaluated and doAfterBody replaces the replaceText string with the value. Each path does its own
 * JspMerge.getInstance lookup, since they run in separate calls.
 */
public class MergeTokenTag extends BodyTagSupport
{
  private String m_ReplaceText;
  public void setReplaceText(String value) { m_ReplaceText=value; }

  JspDebug m_Debug=null;
  private String m_Token;
  public void setToken(String value) { m_Token=value; }
  private String m_FromRows;
  public void setFromRows(String value) { m_FromRows=value; }
  private String m_DisplayIfNull;
  public void setDisplayIfNull(String value) { m_DisplayIfNull=value; }


  public int doStartTag() throws JspException {
    if(JspDebug.getDebugLevel()!=JspDebug.DEBUG_NONE) m_Debug=new JspDebug(pageContext.getSession());
    try {
      // In replace mode the lookup happens in doAfterBody, so nothing is printed here.
      if(m_ReplaceText!=null) return(EVAL_BODY_TAG);

      JspMerge merge=JspMerge.getInstance(pageContext.getSession(),m_FromRows);

      if(merge!=null) {
        Object value=merge.getToken(m_Token);
        if(value!=null) {
          // At the highest debug level the value is framed by blinking brackets whose links alert
          // the token name.
          if(JspDebug.getDebugLevel()==JspDebug.DEBUG_HIGH) {
            m_Debug.log("Merged Token: " + m_Token);
            pageContext.getOut().print("<blink><B><a href='javascript:alert(\"Token = " + m_Token + "\");'>[</a></B></blink>" +
                                       value +
                                       "<blink><B><a href='javascript:alert(\"Token = " + m_Token + "\");'>]</a></B></blink>");
          }
          else pageContext.getOut().print(value);
        }
        else {
          // A missing value prints displayIfNull when given; otherwise nothing is printed and the
          // miss is only logged.
          if(m_DisplayIfNull!=null) pageContext.getOut().print(m_DisplayIfNull);
          else {
            if(m_Debug!=null) m_Debug.log("Token not found: " + m_Token);
          }
        }
      }
      else {
        if(m_Debug!=null) m_Debug.log("Merge tokens not defined: " + m_Token);
      }
    } catch(Exception ex){
      throw new JspTagException("Merge: " + ex.getMessage());
    }
    return(SKIP_BODY);
  }
  public int doAfterBody() throws JspException {
    try {
      BodyContent bc = getBodyContent();
      if (bc == null) return SKIP_BODY;

      String body = bc.getString();
      JspWriter out = bc.getEnclosingWriter();
      if (body != null) {
        JspMerge merge=JspMerge.getInstance(pageContext.getSession(),m_FromRows);
        // Missing data still yields visible text: an absent token becomes a TOKEN NOT FOUND FOR
        // REPLACEMENT marker and absent merge data a MERGE TOKENS NOT DEFINED marker, so gaps show
        // on the page.
        String withValue=null;
        if(merge!=null) {
          Object value=merge.getToken(m_Token);
          if(value!=null) {
            // Any token value is inserted through its toString form.
            withValue=value.toString();
            if(JspDebug.getDebugLevel()!=JspDebug.DEBUG_NONE) {
              m_Debug.log("Replaced text with token: " + m_ReplaceText + ", " + m_Token);
            }
          }
          else withValue="----" + m_ReplaceText + ": " + "TOKEN NOT FOUND FOR REPLACEMENT----";
        }
        else withValue="----" + m_ReplaceText + "MERGE TOKENS NOT DEFINED----";

        body=TokenReplacer.searchReplaceString(body,m_ReplaceText,withValue);
        out.print(body);
      }
    } catch (IOException ioe) {
      throw new JspException("Error:" + ioe.getMessage());
    }

    return SKIP_BODY;
  }
}
