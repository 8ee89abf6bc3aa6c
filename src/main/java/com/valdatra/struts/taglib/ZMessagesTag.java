package com.valdatra.struts.taglib;

import javax.servlet.jsp.JspException;

import org.apache.log4j.Logger;
import org.apache.struts.taglib.html.MessagesTag;
import org.apache.struts.util.ResponseUtils;

/**
 * Struts Messages tag that adds html comments to the begining
 * and ending of the message tag output.  The comments surround the output.
 */
public class ZMessagesTag extends MessagesTag {
    /**
    * Use Log4J to log all messages
    */
    private static Logger m_log = Logger.getLogger(ZMessagesTag.class);

    /**
     * Html Comment to mark beginning of message block.
     */
    final static public String Message_START_MARKER = "<!--**Messages START**-->";

    /**
     * Html Comment to mark end of message block.
     */
    final static public String Message_END_MARKER = "<!--**Messages END**-->";

 
    public int doStartTag() throws JspException
    {
        
        // add begin marker
        ResponseUtils.write(pageContext, Message_START_MARKER);
 

        // delegate to super class.
        int response = super.doStartTag();
        

        // return
        return response;


    }

    public int doEndTag() throws JspException
    {
        int response = super.doEndTag();

        // add end marker after the messages
        ResponseUtils.write(pageContext, Message_END_MARKER);

        return response;
    }


}
