package com.valdatra.customtag;

import com.valdatra.template.TokenReplacer;
import com.valdatra.util.Util;
import com.valdatra.util.jsp.JspDebug;
import com.valdatra.util.jsp.JspMerge;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Repeats its body once for each row in a named list of merge rows. doStartTag fetches the rows
 * from the session's merge data and publishes the first under the tag's name with
 * JspMerge.setInstance. Each doAfterBody writes the buffered body, then publishes the next row or
 * resets the entry after the last. When replaceColor is set, that string in each row's output is
 * swapped for the next entry of the alternateColors list, cycling back to its start.
 */
public class MergeRowsTag extends BodyTagSupport
{
  JspDebug m_Debug=null;
  private String m_Name;
  public void setName(String value) { m_Name=value; }

  private String m_DisplayIfNull;
  public void setDisplayIfNull(String value) { m_DisplayIfNull=value; }

  private String m_FromRows;
  public void setFromRows(String value) { m_FromRows=value; }

  private String m_AlternateColors;
  public void setAlternateColors(String value) { m_AlternateColors=value; }

  private String m_ReplaceColor;
  public void setReplaceColor(String value) { m_ReplaceColor=value; }

  private Iterator m_Iterator;
  /**
   * One-based number of the row being processed, used only in debug messages.
   */
  private int m_RowNumber=1;

  /**
   * Set only when replaceColor is given, and doAfterBody reads them only under that same
   * condition.
   */
  protected Vector m_colors;
  protected Iterator m_colorIterator;

  public int doStartTag() throws JspException {
    if(JspDebug.getDebugLevel()!=JspDebug.DEBUG_NONE) m_Debug=new JspDebug(pageContext.getSession());
    try {
      JspMerge merge=JspMerge.getInstance(pageContext.getSession(),m_FromRows);

      if(m_ReplaceColor!=null) {
        m_colors=Util.split(",",m_AlternateColors);
        if(m_colors==null) {
          // no alternate colors: keep the original color for every row
          m_colors=new Vector();
          m_colors.add(m_ReplaceColor);
        }
        m_colorIterator = m_colors.iterator();
      }

      if(merge==null) {
        if(JspDebug.getDebugLevel()!=JspDebug.DEBUG_NONE) {
          m_Debug.log("MergeRows, merge object found: " + m_Name + ", " + merge);
        }
        return(SKIP_BODY);
      }

      Vector rows=merge.getMergeRows(m_Name);
      if(rows==null || rows.size()==0) {
        // A missing or empty row list prints the displayIfNull text, if any, in place of the whole
        // loop.
        if(m_DisplayIfNull!=null) pageContext.getOut().print(m_DisplayIfNull);
        else pageContext.getOut().print("");
        if(JspDebug.getDebugLevel()!=JspDebug.DEBUG_NONE) {
          m_Debug.log("MergeRows, no rows found: " + m_Name + ", " + rows);
        }
        return(SKIP_BODY);
      }
      if(JspDebug.getDebugLevel()!=JspDebug.DEBUG_NONE) {
        m_Debug.log("MergeRows, start: " + m_Name + ", " + rows.size() + " items");
      }

      m_Iterator=rows.iterator();
      JspMerge currentRow=(JspMerge)m_Iterator.next();
      JspMerge.setInstance(pageContext.getSession(),m_Name,currentRow);
    } catch(Exception ex) {
      // With debugging off the failure is rethrown; with it on it is only logged and the body
      // skipped, so the page still renders.
      if(JspDebug.getDebugLevel()==JspDebug.DEBUG_NONE) throw new JspTagException("Merge: " + ex);
      else {
        m_Debug.log("Exception: MergeRows: " + ex);
        return(SKIP_BODY);
      }
    }

    if(JspDebug.getDebugLevel()!=JspDebug.DEBUG_NONE) {
      m_Debug.log("MergeRows, processing row: " + m_Name + ", " + m_RowNumber);
    }
    return(EVAL_BODY_TAG);
  }

  public int doAfterBody() throws JspException {
    try {
      if (bodyContent != null) {
        JspWriter out = getPreviousOut();
        String body=bodyContent.getString();
        if(m_ReplaceColor!=null) {
          // cycle through the alternate colors row by row
          body=TokenReplacer.searchReplaceString(body,m_ReplaceColor,(String)m_colorIterator.next());
          // Wraps around after the last color: if alternateColors splits into white and grey, rows
          // 1, 2 and 3 get white, grey, white.
          if(!m_colorIterator.hasNext()) m_colorIterator=m_colors.iterator();

        }
        out.print(body);
        // Clearing the buffer keeps this row's output from being written again with the next row.
        bodyContent.clearBody();
      }
      if(!m_Iterator.hasNext()) {
        if(JspDebug.getDebugLevel()!=JspDebug.DEBUG_NONE) {
          m_Debug.log("MergeRows, end: " + m_Name + ", " + m_RowNumber);
        }
        // Once the rows run out the entry under this name is set to null and the loop ends.
        JspMerge.setInstance(pageContext.getSession(),m_Name,null);
        return(SKIP_BODY);
      }
    } catch (IOException ioe) {
      throw new JspException("Error:" + ioe.getMessage());
    }

    JspMerge currentRow=(JspMerge)m_Iterator.next();
    JspMerge.setInstance(pageContext.getSession(),m_Name,currentRow);
    // Publishing the next row and returning EVAL_BODY_TAG runs the body again against it.
    m_RowNumber++;
    return(EVAL_BODY_TAG);
  }
}
