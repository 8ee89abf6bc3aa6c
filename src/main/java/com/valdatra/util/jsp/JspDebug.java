package com.valdatra.util.jsp;

import com.valdatra.util.Config;
import com.valdatra.util.Util;

import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Provides a mechanism to drop debugging information into
 * an HTML file.
 * <p>
 * The JspDebug is developed as a very basic logging utility
 * that provides simple methods to both save debug states
 * and release them into an HTML file.
 */
public class JspDebug {
	
	/**
	 * Java logger.
	 */
	private static Logger m_log = Config.getLogger(JspDebug.class);

	/**
	 * HttpServletRequest session for this debug instance.
	 */
	protected HttpSession m_session;

	/**
	 * Prefix of every entry; empty when none is given.
	 */
	protected String m_prepend = "";
	
	public JspDebug(HttpServletRequest request) {
		m_session = request.getSession();
	}
	
	public JspDebug(HttpSession session) {
		m_session = session;
	}
	
	public JspDebug(HttpServletRequest request, String prepend) {
		m_session = request.getSession();
		m_prepend = prepend + ": ";
		// This first entry resets the starting time when the session list is empty, so later times
		// are measured from here.
		log("Start");
	}
	
	public JspDebug(HttpSession session, String prepend) {
		m_session = session;
		m_prepend = prepend + ": ";
		log("Start");
	}
	
	private Logger m_loggerForPage = null;
	
	public JspDebug(HttpServletRequest request, Logger log, String prepend) {
		m_session = request.getSession();
		m_prepend = prepend + ": ";
		m_loggerForPage = log;
		log("Start");
	}	
	
	/**
	 * JspDebug Level -- NONE. No logging results. Also, won't save log states.
	 */
	public final static int DEBUG_NONE = 0;
	
	/**
	 * JspDebug Level -- LOW. Log results as HTML comments.
	 */ 
	public final static int DEBUG_LOW = 1;
	
	/**
	 * JspDebug Level -- HIGH. Log results in the web page.
	 * For production server, must set the level to 0, NONE. 
	 */
	public final static int DEBUG_HIGH = 2; 	
	
	/**
	 * Session attribute name under which the debug entries are stored.
	 */
	public final static String SESSION_DEBUG_AREA = "_jsp_debug";
	
	/**
	 * Property that denotes the debug level for the JspDebug classes. 
	 */
	protected static int m_debugLevel = 2;
	
	static {
		// This runs once at class load. The level stays 2 (DEBUG_HIGH) unless JspDebug.level is
		// set. A value Util.toInteger cannot read falls back to Util.S_INTEGER_ZERO.
		String debugLevel = 
			Config.getProperty(Config.S_JSPDEBUG_LEVEL);
	
		if ( debugLevel != null ) {
			m_debugLevel = Util.toInteger( debugLevel, Util.S_INTEGER_ZERO );
	    }
	}

	/**
	 * Set this debug object's fatal error page.
	 */
	public void setFatalErrorPage(String page) {
		m_fatalErrorPage = page;
	} // end setFatalErrorPage
	
	/**
	 * Get this debug object's fatal error page.
	 */
	public String setFatalErrorPage() {
		return m_fatalErrorPage;
	} // end setFatalErrorPage
	
	/**
	 * Set a global debug level for all JspDebug classes.
	 */	 
	public static void setDebugLevel(int debugLevel) {
		// The level is static, so this changes the level for every instance in the JVM at once.
		m_debugLevel = debugLevel;
	} // end setDebugLevel

	/**
	 * Get the current debug level.
	 */	 
	public static int getDebugLevel() {
		return m_debugLevel;
	} // end getDebugLevel
	
	/**
	 * Property that contains a fatal error page reference. 
	 */
	protected static String m_fatalErrorPage;

	/**
	 * Property to determine whether the timer works with one session or 
	 * multi-sessions. 
	 */
	public static final int TRACK_TIME_SINGLE_USER 	= 0;
	public static final int TRACK_TIME_MULTI_USER 	= 1;
	/**
	 * In single-user mode, entries show ms since the first entry. In multi-user mode they show the
	 * absolute currentTimeMillis value.
	 */
	protected int m_trackTime = JspDebug.TRACK_TIME_SINGLE_USER;
	
	/**
	 * Mechanism to save log entries.
	 * 
	 * @param message to be saved.
	 */
	public void log(String message) {
		
		// nothing is saved when debugging is switched off
		if ( getDebugLevel() == DEBUG_NONE ) {
			return;
		}

		// The entry list lives in the session and is shared by every JspDebug built on that
		// session.
		Vector errors = (Vector)m_session.getAttribute(SESSION_DEBUG_AREA);
		if (errors == null)  {
			errors = new Vector();
		}
		long    time;
		//set starting time, for tracking
    	if (m_trackTime == JspDebug.TRACK_TIME_SINGLE_USER && (errors == null || errors.size() == 0))
    		m_StartingTime = System.currentTimeMillis();
	 	//track time 	
    	if (m_trackTime == JspDebug.TRACK_TIME_SINGLE_USER)
    		time = System.currentTimeMillis() - m_StartingTime; 
    	else
      	// track_time == JspDebug.TRACK_TIME_MULTI_USER
      	time = System.currentTimeMillis();
	
		// With prepend "Cart" this gives "1520 ms: Cart: Start".
		errors.add( time + " ms: " + m_prepend + message );
		if (m_loggerForPage!=null) m_loggerForPage.debug( time + " ms: " + m_prepend + message );
		// The list is stored back so that a newly created list is kept in the session.
		m_session.setAttribute( SESSION_DEBUG_AREA, errors );
	}

	/**
	 * Mechanism to save log entries.
	 * Extra warning stuff.
	 * 
	 * @param message to be saved.
	 */
	public void warn(String message) {

		// Unlike log(String), warn and log(String, Exception) record entries even at DEBUG_NONE.
		Vector errors = (Vector)m_session.getAttribute(SESSION_DEBUG_AREA);
		if (errors == null)  {
			errors = new Vector();
		}
		long    time;
		//set starting time, for tracking
    	if (m_trackTime == JspDebug.TRACK_TIME_SINGLE_USER && (errors == null || errors.size() == 0))
    		m_StartingTime = System.currentTimeMillis();
	 	//track time 	
    	if (m_trackTime == JspDebug.TRACK_TIME_SINGLE_USER)
    		time = System.currentTimeMillis() - m_StartingTime; 
    	else
      	// track_time == JspDebug.TRACK_TIME_MULTI_USER
      	time = System.currentTimeMillis();
		 // The entry carries its own font markup, so it shows red at DEBUG_HIGH and stays inside
		 // the HTML comment at DEBUG_LOW.
		 errors.add( "<font color=red>" + time + " ms: " + m_prepend + message + "</font>" );
		 if (m_loggerForPage!=null) m_loggerForPage.error( time + " ms: " + m_prepend + message );
	
		m_session.setAttribute( SESSION_DEBUG_AREA, errors );
	}

	/**
	 * Mechanism to save log entries.
	 * Extra warning stuff.
	 * 
	 * @param message to be saved.
	 */
	public void log(String message, Exception e) {

		Vector errors = (Vector)m_session.getAttribute(SESSION_DEBUG_AREA);
		if (errors == null)  {
			errors = new Vector();
		}
		long    time;
		//set starting time, for tracking
    	if (m_trackTime == JspDebug.TRACK_TIME_SINGLE_USER && (errors == null || errors.size() == 0))
    		m_StartingTime = System.currentTimeMillis();
	 	//track time 	
    	if (m_trackTime == JspDebug.TRACK_TIME_SINGLE_USER)
    		time = System.currentTimeMillis() - m_StartingTime; 
    	else
      	// track_time == JspDebug.TRACK_TIME_MULTI_USER
      	time = System.currentTimeMillis();
		
		errors.add( time + " ms: " + m_prepend + message +"\n"+ Util.getStackTrace (e) );
		
		// This goes to the class logger m_log at error level, not to m_loggerForPage.
		m_log.error( time + " ms: " + m_prepend + message, e );
		
		m_session.setAttribute( SESSION_DEBUG_AREA, errors );
	}



	/**
  * utility method to flush the entries written to this JspDebug instance to 
	 * a string for display or logging.  The entries are cleared from the
	 * session once they have been flushed.
	 * 
	 * @return string representation of all entries, formatted for HTML display
	 */
  public String flushLogs(){

		// At DEBUG_NONE nothing is returned, and stored entries are dropped from the session.
		if ( m_debugLevel == DEBUG_NONE ) {
			m_session.setAttribute( SESSION_DEBUG_AREA, new Vector() );
			return blankString;
		}
  	
  	StringBuffer results = null;
  	
  	// extract collection of exceptions from the session
  	Vector errors = (Vector)m_session.getAttribute(SESSION_DEBUG_AREA);
  	if ( errors == null || errors.size() == 0 ) return "";
	Iterator it = errors.iterator();

	switch ( m_debugLevel ) { 
		case DEBUG_LOW:
			results = new StringBuffer();
			if ( errors == null || errors.size() == 0 ) return "";
			while (it.hasNext()) {
		        results.append("<!-- ");
		        results.append(it.next());
		        results.append("-->\n");
			} // end while
			break;
			
		case DEBUG_HIGH:
			results = new StringBuffer();
			results.append("<TABLE width=100%><TR bgcolor=lightgrey><TD>JSP DEBUG:</TD></TR>");
			if ( errors == null || errors.size() == 0 ) return "";
			while (it.hasNext()) {
		        results.append("<TR BGCOLOR=#c0c0c0 valign=top><TD>");
		        results.append(it.next());
					results.append("</TD></TR>");
			}
			results.append("</TABLE>\n");
			break;
	} // end switch
	
	// This is reached for every level except NONE, so entries are discarded even when the level
	// produces no output.
	m_session.setAttribute( SESSION_DEBUG_AREA, new Vector() );	
		
    // levels other than LOW and HIGH produce no output
    return results == null ? "" : results.toString();
  }

	protected static long   m_StartingTime;
  private static final String blankString = "";
}
