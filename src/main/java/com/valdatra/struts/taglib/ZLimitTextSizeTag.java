package com.valdatra.struts.taglib;

import com.valdatra.struts.util.StrutsUtil;
import com.valdatra.util.Util;
import com.valdatra.util.jsp.JspDebug;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

public class ZLimitTextSizeTag
    extends javax.servlet.jsp.tagext.BodyTagSupport
{

  public static void main(String[] argv) {
    Integer m_maxWordLength	= new Integer(40);
    String m_convert		= "wikiToHtml";
    String value		= "contest page http://localhost:8080/theupdown/contest.do?id=1234&foo=a asdfa sd";



    String text = value.toString();
    if (m_maxWordLength != null)
    {
        // If the word is longer than the maxWordLength then we insert a space into it every
        // so many letters
        Vector    parts   = Util.split(" ",text);
        Iterator  it      = parts.iterator();
        int       maxWord = m_maxWordLength.intValue();
        Vector    results = new Vector();
        while(it.hasNext()) {
          String part = (String) it.next();
          if (part.length() < maxWord) {
            results.add(part);
          } else if (part.indexOf("http") > -1) {
            if (m_convert.equals("wikiToHtml")) {
              if (part.indexOf("[http") > -1) {
                // This is already wiki formatted so we cant expand any further
                results.add(part);
              } else {
                int cutOff = maxWord;
                if (cutOff > 3) {
                  cutOff = cutOff - 3;
                }
                String subPart = part.substring(0,cutOff)+"...";
                String wikiHtml = "[" + part + " " + subPart + "]";
                results.add(wikiHtml);
	    }
            } else {
              String subPart = part.substring(0,maxWord);
              results.add(subPart);
              results.add("...");
            }
          } else {
            while(part.length() > maxWord) {
              String subPart = part.substring(0, maxWord);
              results.add(subPart);
              results.add("- ");
              part = part.substring(maxWord);
            }
            results.add(part);
          }
        }
        text = Util.join(" ", results);
    }




  }

  
  // Static members
  private static org.apache.log4j.Logger m_log = org.apache.log4j.Logger.getLogger(ZLimitTextSizeTag.class);

  // Class members
  protected String    m_convert;
  protected String    m_shortText;
  protected String    m_showMoreText;
  protected String    m_fullText;
  protected Integer   m_maxLength;
  protected Integer   m_maxWordLength;
  protected Integer   m_shortTextLength;
  protected Boolean   m_displayOnlyWholeWords;
  protected String    m_name;
  protected String    m_property;
  protected String    m_ifNull;


  /**
   * Set the conversion type. Default is noconversion.
   * "wikiToHtml" - will convert the text from a wiki format to html
   */
  public void setConvert(String convert)
  {
      m_convert = convert;
  }

  /**
   * Set the token in the body that gets replaced with the shortened text when the text
   * is longer than the maxLength.
   */
  public void setShortText(String shortText)
  {
      m_shortText = shortText;
  }

  /**
   * Set the text to be appended to the short text when the short text had to be
   * cut off, e.g. a link to show the full text.
   */
  public void setShowMoreText(String showMoreText)
  {
      m_showMoreText = showMoreText;
  }

  /**
   * Set the token in the body that gets replaced with the full text.
   */
  public void setFullText(String fullText)
  {
      m_fullText = fullText;
  }

  /**
   * Set the maximum length.
   */
  public void setMaxLength(Integer value)
  {
      m_maxLength = value;
  }

  /**
   * Set the maximum word length. If a word is longer than this length a space will be inserted into it.
   * @param value
   */
  public void setMaxWordLength(Integer value)
  {
      m_maxWordLength = value;
  }

  /**
   * Set the length o the shortened text.
   * @param value
   */
  public void setShortTextLength(Integer value)
  {
      m_shortTextLength = value;
  }

  /**
   * Set whether or not the shortened text should be condensed into the last whole word, i.e., not
   * show a truncated word.
   * @param value
   */
  public void setDisplayOnlyWholeWords(Boolean value)
  {
      m_displayOnlyWholeWords = value;
  }

  /**
   * Set the struts bean name.
   * @param name
   */
  public void setName(String name)
  {
        m_name = name;
    }

  /**
   * Set the bean's property.
   * @param propertyName
   */
  public void setProperty(String propertyName)
  {
        m_property = StrutsUtil.convertPropertyNameToFormName(pageContext,propertyName);
    }
  /**
   * Set the text to be use if the property is null.
   * @param ifNull
   */
  public void setIfNull(String ifNull)
  {
        m_ifNull = ifNull;
    }

    /**
     * To filter or not the value.
     */
    protected boolean filter = true;

    /**
     * Get whether to filter the value.
     */
    public boolean getFilter() {
        return filter;
    }

    /**
     * Set whether to filter the value. Default is true.
     **/
    public void setFilter(boolean filter) {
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
    return (javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_TAG);
  }
   public int doAfterBody() throws javax.servlet.jsp.JspException {
    try {
        BodyContent bc = getBodyContent();
        if (bc == null)
          return (javax.servlet.jsp.tagext.Tag.SKIP_BODY);

        JspWriter out = bc.getEnclosingWriter();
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
                if (!(value instanceof String)) {
                  value = null;
                }
            }
        }
        
        if (value == null)
        {
            value = (m_ifNull == null)? "": m_ifNull;
        }

        int maxWord = -1;
        if (m_maxWordLength != null) {
          maxWord = m_maxWordLength.intValue();
        }

        // Escape urls in wiki form when the text is going to be converted from wiki to html.
        boolean wikiEscapeURL = ((m_convert != null) && (m_convert.equals("wikiToHtml")));
        String text = StrutsUtil.limitMaxWordLength(value.toString(),maxWord,wikiEscapeURL);


        // Check for the default case, the tag just prints all the text within it.
        //
        // If the text isnt over the max length, just print it out
        if (text.length() < m_maxLength.intValue()) {
          if (filter)
          {
              text = org.apache.struts.util.ResponseUtils.filter(text);
          }

          if (m_convert != null && m_convert.equals("wikiToHtml")) {
            text = convertWikiToHtml(text);
          }

          out.print(text);
          return (javax.servlet.jsp.tagext.Tag.SKIP_BODY);
        }

        String fullText = text;
        String shortText = text;
        int maxLength = m_maxLength.intValue();

        // Cut the text to wrap at a particular position
        if (m_shortTextLength != null) {
          maxLength = m_shortTextLength.intValue();
        }

        shortText = fullText.substring(0, maxLength);
        if ((Boolean.TRUE.equals(m_displayOnlyWholeWords)) && (!fullText.substring(maxLength).startsWith(" "))) {
          int lastSpaceIndex = shortText.lastIndexOf(" ");
          if (lastSpaceIndex > 0) {
            shortText = shortText.substring(0, lastSpaceIndex);
          }
        }


        // Get the body text and replace the shortText and fullText into it with the appropriate formatting.
        String body = bc.getString();

      if (filter)
      {
          shortText = org.apache.struts.util.ResponseUtils.filter(shortText);
          fullText = org.apache.struts.util.ResponseUtils.filter(fullText);
      }

        // Convert from wiki to html if we need to
        if (m_convert != null && m_convert.equals("wikiToHtml")) {
          shortText = convertWikiToHtml(shortText);
          fullText = convertWikiToHtml(fullText);
        }

      // Put the displayShowMoreText link into the text if the text is too long.
      if ((!Util.isBlankOrNull(m_showMoreText)) && (!shortText.equals(fullText))) {
        if (shortText.indexOf("</p>") > -1) {
          // If there is a paragrah being shown, insert the showHideText at the end of it.
          shortText = shortText.substring(0,shortText.lastIndexOf("</p>")) + m_showMoreText + "</p>";
        } else {
          shortText = shortText + m_showMoreText;
        }
      }

      // Now replace the out text with the shortText,fullText
      body = Util.replace(body, m_shortText, shortText);
      body = Util.replace(body, m_fullText, fullText);

      out.print(body);

    }
      catch(IOException ioe)
      {
      throw new JspException("Error:" + ioe.getMessage());
    }
      catch(Exception e)
      {
          m_log.error("Error: " + e, e);
          throw new JspException(e.toString());
    }

      return (javax.servlet.jsp.tagext.Tag.SKIP_BODY);
  }

  protected String convertWikiToHtml(String value) throws java.lang.Exception
  {

    return Util.convertWikiToHtml(".", value);
  }


}
