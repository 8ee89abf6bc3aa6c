/*
 * Expands "${id.property}" tokens in the tag body with property values of an Entity bean and
 * writes the result to the enclosing writer. doStartTag asks for the body to be buffered.
 * doAfterBody finds the bean by name in page scope, or else as a request attribute. It collects
 * every token into a table keyed by the exact token text and replaces them all in one pass. The
 * special property "propertyNames" expands to a listing built by bean introspection, leaving out
 * the names in the static ignore table.
 */
package com.valdatra.struts.taglib;

import com.valdatra.entity.Entity;
import com.valdatra.util.Util;
import com.valdatra.util.jsp.JspDebug;

import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

public class ZReplaceEntityTag
  extends javax.servlet.jsp.tagext.BodyTagSupport
{
  
  // Static members
  private static org.apache.log4j.Logger m_log = org.apache.log4j.Logger.getLogger(ZReplaceEntityTag.class);

  // Class Members
  protected String m_name = null;
  public void setName(String name)
  {
    m_name = name;
  }
  
  /**
   * Prefix used inside the tokens; when it is unset, doAfterBody uses the bean name as the prefix.
   */
  protected String m_id = null;
  public void setId(String id)
  {
    m_id = id;
  }
  
  /**
   * Debug Helper routines
   */
  JspDebug m_debug = null;
  
  /**
   * Returning EVAL_BODY_TAG makes the container buffer the body, so doAfterBody can read it as a
   * string and rewrite it.
   */
  public int doStartTag() throws javax.servlet.jsp.JspException {
    
    // Try and initialize the JspDebug object, only if the jsp debug level is > 0
    if (JspDebug.getDebugLevel() != JspDebug.DEBUG_NONE) {
      m_debug = new JspDebug(pageContext.getSession());
    }
    
    // This flag means process the inner body of this tag
    return(javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_TAG);
  }

        /**
         * Only a key's presence matters here: a descriptor whose display name is a key is left out
         * of the propertyNames listing, whatever value is stored.
         */
        public static Hashtable m_propertyNamesToIgnore = new Hashtable();
  static {
        m_propertyNamesToIgnore.put("PK", com.valdatra.util.Util.S_INTEGER_ONE);
        m_propertyNamesToIgnore.put("PKName", com.valdatra.util.Util.S_INTEGER_ONE);
        m_propertyNamesToIgnore.put("autoLoad", com.valdatra.util.Util.S_INTEGER_ONE);
        m_propertyNamesToIgnore.put("class", com.valdatra.util.Util.S_INTEGER_ONE);
        m_propertyNamesToIgnore.put("database", com.valdatra.util.Util.S_INTEGER_ONE);
        m_propertyNamesToIgnore.put("dbTableName", com.valdatra.util.Util.S_INTEGER_ONE);
        m_propertyNamesToIgnore.put("entityDateCreated", com.valdatra.util.Util.S_INTEGER_ONE);
        m_propertyNamesToIgnore.put("entityDateCreatedName", com.valdatra.util.Util.S_INTEGER_ONE);
        m_propertyNamesToIgnore.put("foreignPropertyNames", com.valdatra.util.Util.S_INTEGER_ONE);
        m_propertyNamesToIgnore.put("fromResultSet", com.valdatra.util.Util.S_INTEGER_ONE);
        m_propertyNamesToIgnore.put("fullyLoaded", com.valdatra.util.Util.S_INTEGER_ONE);
        m_propertyNamesToIgnore.put("hashtableRecord", com.valdatra.util.Util.S_INTEGER_ONE);
        m_propertyNamesToIgnore.put("lastErrorCode", com.valdatra.util.Util.S_INTEGER_ONE);
        m_propertyNamesToIgnore.put("recordCount", com.valdatra.util.Util.S_INTEGER_ONE);
      }

	public int doAfterBody()
	  throws javax.servlet.jsp.JspException
	{
    // Starts as "none" so the error message still names a property when the failure comes before
    // any token is parsed.
    String propertyName = "none";
    // These lookups run outside the try below, so any exception they throw, including a failed
    // cast to Entity, bypasses the message building and logging there.
    Entity entity = (Entity)org.apache.struts.util.RequestUtils.lookup(pageContext,m_name,"page");
    if (entity == null)
    {
        entity = (Entity)pageContext.getRequest().getAttribute(m_name);                                 
    }

    try
		{
			BodyContent bc = getBodyContent();
			if (bc == null)
				return (javax.servlet.jsp.tagext.Tag.SKIP_BODY);
			
			String body = bc.getString();
      JspWriter out = bc.getEnclosingWriter();
			
			if (body != null)
			{
        if (m_id == null)
        {
          m_id = m_name;
        }
        Hashtable tokens = new Hashtable();

				// Example: with id "user" and body "Hi ${user.firstName}!", start is 3, the
				// closing brace is at 19, and propertyName becomes "firstName".
				String startString = "${" + m_id + ".";
				int start = body.indexOf(startString);
        int end;
				while (start > -1)
				{
					end = body.indexOf("}", start);
					// A token with no closing brace ends the scan, so neither it nor any later
					// token is added to the table.
					if (end < 0) break;
					propertyName = body.substring(start + startString.length(), end);

          if (propertyName.equals("propertyNames"))
          {
            Vector typeLines = new Vector();
            Vector tokenLines = new Vector();
            Vector exampleLines = new Vector();
            PropertyDescriptor [] descriptors = org.apache.commons.beanutils.PropertyUtils.getPropertyDescriptors(entity);
            for (int i=0; i < descriptors.length; i++)
            {
              String displayName = descriptors[i].getDisplayName();
              Class propertyType = descriptors[i].getPropertyType();
              
              if (m_propertyNamesToIgnore.get(displayName) == null)
              {
                // Angle brackets are written as entities so the listing shows up as readable tag
                // text instead of being parsed as markup.
                String example = "&lt;zl:write name=\"" + m_id + "\" property=\"" + displayName + "\" /&gt;";
                // Only a property typed exactly java.util.Vector gets the iterate example; any
                // other type, subclasses included, keeps the write example.
                if (propertyType.toString().equals("class java.util.Vector"))
                {
                  String iterator = "&lt;logic:iterate name=\"" + m_id + "\" property=\"" + displayName + "\" id=\"" + m_id + "Item\" /&gt;";
                  example = iterator + "&lt;/logic:iterate&gt;";
                }
                typeLines.add(displayName + " => " + propertyType);
                tokenLines.add("&lt;label&gt;" + displayName + "&lt;/label&gt ${" + m_id + "." + displayName + "}&lt;br/&gt;");
                exampleLines.add("&lt;label&gt;" + displayName + "&lt;/label&gt " + example + "&lt;br/&gt;");
              
              }
            }
            // The listing is three blocks separated by blank lines: type lines, then token lines,
            // then example lines.
            tokens.put(startString + propertyName + "}", Util.join("\n", typeLines) + "\n\n" +
                Util.join("\n", tokenLines) + "\n\n" +
                Util.join("\n", exampleLines) );
          
          }
          else
          {
            String value = entity.getPropertyAsString(propertyName);                      				
            value = org.apache.struts.util.ResponseUtils.filter(value);
            // A repeated token maps to the same key, so its value is fetched again but stored only
            // once.
            tokens.put(startString + propertyName + "}", value);
          }
                

					// Searching again from the closing brace finds the next token after this one
					// without rereading it.
					start = body.indexOf(startString, end);
				}
				// Replacing only after the scan keeps every index used above pointing into the
				// unmodified body.
				body = com.valdatra.template.TokenReplacer.searchReplaceString(body, tokens);

        out.print(body);  					
				
				
				// Clear the tag's name and id
				m_name = null;
				// Clearing resets the id that was defaulted from the name, so a reused handler
				// whose id attribute is not set does not keep the previous prefix.
				m_id = null;
			}

      return(javax.servlet.jsp.tagext.Tag.SKIP_BODY);
		}
		
		catch(IOException ioe)
		{
			throw new JspException("Error:" + ioe.getMessage());
		}
		catch(Exception e)
		{
      String errorMessage = "";
      try
      {
        if (entity != null)
        {
          errorMessage = "ZReplaceEntityTag: Entity - " +  entity.getClass() + ", PK -> " +  entity.getPK() + ", Bean Name ->" +m_name+", " +" Property Name -> " + propertyName + ", " + Util.getStackTrace(e);
        }
        else
        {
          errorMessage = "ZReplaceEntityTag: Entity is NULL!!!, PK -> " +  entity.getPK() + ", Bean Name ->" +m_name+", " +" Property Name -> " + propertyName + ", " + Util.getStackTrace(e);
        }
      }
      catch (Exception messageException)
      {
         // Reached when building the message itself throws, for instance while reading the PK; the
         // PK is then reported as Unknown.
         if (entity != null)
         {
           errorMessage = "ZReplaceEntityTag: Entity - " +  entity.getClass() + ", PK -> Unknown" + ", Bean Name ->" +m_name+", " +" Property Name -> " + propertyName + ", " + Util.getStackTrace(e);
         }
         else
         {
           errorMessage ="ZReplaceEntityTag: Entity - is NULL!!!, PK -> Unknown" + ", Bean Name ->" +m_name+", " +" Property Name -> " + propertyName + ", " + Util.getStackTrace(e);
         }
      }
      m_log.error(errorMessage, e);
			throw new JspException(errorMessage);
		}
      
	}


}
