package com.valdatra.customtag;

import com.valdatra.customtag.filter.Filter;
import com.valdatra.template.TokenReplacer;
import com.valdatra.util.jsp.JspDebug;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

/**
*  Base class for the display value tag. Generates static HTML saying whatever
*  is in the value property
*/

public abstract class EntityDisplayTag extends EntityBaseTag
{
////////////////////////////////////////////////////////////////////////
//                         Class Attributes
////////////////////////////////////////////////////////////////////////


   protected String  m_ReplaceText;
   protected String  m_AddLeftText;
   protected String  m_AddRightText;
   protected String  m_JoinText;


////////////////////////////////////////////////////////////////////////
//                         Methods
////////////////////////////////////////////////////////////////////////

   public void setReplaceText(String replaceText)
   {
      m_ReplaceText = replaceText;
   }

   public void setAddLeftText(String addLeftText)
   {
      m_AddLeftText = addLeftText;
   }

   public void setAddRightText(String addRightText)
   {
      m_AddRightText = addRightText;
   }

   public void setJoinText(String joinText)
   {
      m_JoinText = joinText;
   }

   public String getJoinText()
   {
      if( m_JoinText == null )
         return ", ";
      return m_JoinText;
   }


   public int doStartTag()
     throws JspException
   {
      init();

      try
      {
         if(m_Debug!=null)
         {
            // Verify correct argument combinations
            verifyArguments();
         }

         // use body
         if(m_ReplaceText != null)
         {
            return( EVAL_BODY_TAG );
         }

         String result = getResult();

         // Debug level 2 marks the value with alert links
         if(JspDebug.getDebugLevel()==JspDebug.DEBUG_HIGH)
         {
            m_Debug.log(this.getClass() + ": id = " + m_Id + ", property = " + m_Property);

            pageContext.getOut().print("<blink><B><a href='javascript:alert(\"Value: "+m_Id+"."+m_Property+"\");'>[</a></B></blink>"+
                  result+
                  "<blink><B><a href='javascript:alert(\"Value: "+m_Id+"."+m_Property+"\");'>]</a></B></blink>"
            );
         }
         else
         {
            pageContext.getOut().print(result);

         }
      }
      catch( Exception e )
      {
         String errorMessage = "[Error ("+m_Id+"."+m_Property+"): "+e+"]";

         if(m_Debug != null)
            m_Debug.log(errorMessage);

         try
         {
            pageContext.getOut().print("<font color=red>"+errorMessage+"</font>");
            // the body is only evaluated when it holds the replace text
            return( (m_ReplaceText != null) ? EVAL_BODY_TAG : SKIP_BODY );
         }
         catch( Exception e2 )
         {
            // Tried my best, at least put up an error on the logs
            throw(new JspTagException(errorMessage));
         }
      }

      return( SKIP_BODY );
   }

   public void verifyArguments()
      throws JspTagException
   {
      super.verifyArguments();
   }

   public String getResult()
      throws JspException
   {
      Filter filter = getFilter();
      Object value = getPropertyValue();

      // Display the displayIfNull if the value is null
      if(value == null)
      {
         return(getDisplayIfNull());
      }

      // Add text to left and right side
      if((m_AddLeftText != null) && (m_AddRightText != null))
         return(m_AddLeftText +
                filter.prepareForDisplay(this, value) +
                m_AddRightText
         );
      else if(m_AddLeftText != null)
         return(m_AddLeftText +
                filter.prepareForDisplay(this, value)
         );
      else if(m_AddRightText != null)
         return(filter.prepareForDisplay(this, value) +
                m_AddRightText
         );
      else
         return(filter.prepareForDisplay(this, value));
   }

   public int doAfterBody()
     throws JspException
   {
     try
     {
        String body;

        BodyContent bc = getBodyContent();
        if( bc==null )
       	   return( SKIP_BODY );
        body = bc.getString();

        JspWriter out = bc.getEnclosingWriter();

        if( body!=null )
        {
          if(m_Debug != null)
             m_Debug.log(this.getClass() + ": id = " + m_Id + ", property = " + m_Property +
                         ", replaceText=" + m_ReplaceText
             );

          String result = getResult();

          body = TokenReplacer.searchReplaceString( body, m_ReplaceText, result );

          out.print(body);
        }
      }
      catch( Exception e )
      {
         String errorMessage = "[Error ("+m_Id+"."+m_Property+"): "+e+"]";

         if(m_Debug != null)
            m_Debug.log(errorMessage);

         try
         {
            // the body content is discarded, so the error goes to the enclosing writer
            getPreviousOut().print(errorMessage);
         }
         catch( Exception e2 )
         {
            // Tried my best, at least put up an error on the logs
            throw(new JspTagException(errorMessage));
         }

       }

       return( SKIP_BODY );
   }

}
