package com.valdatra.customtag;

import com.valdatra.template.TokenReplacer;
import com.valdatra.util.jsp.JspDebug;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Either prints a given value or substitutes it into the tag body. With replaceText set,
 * doStartTag asks for the body and doAfterBody replaces that text in it with withValue through
 * TokenReplacer before writing it out; otherwise withValue is printed directly and the body is
 * skipped.
 */
public class MergeTextTag extends BodyTagSupport
{
  private String m_ReplaceText;
  public void setReplaceText(String value) { m_ReplaceText=value; }

  JspDebug m_Debug=null;
  private String m_WithValue;
  public void setWithValue(String value) { m_WithValue=value; }

  public int doStartTag() throws JspException {
    if(JspDebug.getDebugLevel()!=JspDebug.DEBUG_NONE) m_Debug=new JspDebug(pageContext.getSession());
    try {
      if(m_ReplaceText!=null) return(EVAL_BODY_TAG);

      // At the highest debug level the value is framed by blinking brackets whose links pop up an
      // alert showing it, making merged values visible on the page.
      if(JspDebug.getDebugLevel()==JspDebug.DEBUG_HIGH) {
        m_Debug.log("Merged With Value: " + m_WithValue);
        pageContext.getOut().print("<blink><B><a href='javascript:alert(\"Value: " + m_WithValue + "\");'>[</a></B></blink>" +
                                   m_WithValue +
                                   "<blink><B><a href='javascript:alert(\"Value: " + m_WithValue + "\");'>]</a></B></blink>");
      }
      else pageContext.getOut().print(m_WithValue);
      return(SKIP_BODY);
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
      // The result goes to the enclosing writer because the body was buffered; returning SKIP_BODY
      // keeps the substitution to one pass.
      if (body != null) {
        if(JspDebug.getDebugLevel()!=JspDebug.DEBUG_NONE) {
          m_Debug.log("Replaced text with value: " + m_ReplaceText + ", " + m_WithValue);
        }
        body=TokenReplacer.searchReplaceString(body,m_ReplaceText,m_WithValue);
        out.print(body);
      }
    } catch (IOException ioe) {
      throw new JspException("Error:" + ioe.getMessage());
    }

    return SKIP_BODY;
  }
}
