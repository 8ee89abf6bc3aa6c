package com.valdatra.util.jsp;

import com.valdatra.entity.Entity;

import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * JspMerge class provides a better interface to request information, making it easy for
 * a jsp file to get information.
 */
public class JspMerge {

	/**
	 * name used to store attribute in session
	 */
	protected static String m_SessionName = "_jsp_merge";
	
	/**
	 * utility method to instantiate a new JspMerge object and
	 * store it into the given HttpServletRequest's session.  This
	 * overwrites any existing JspMerge instance stored in the session.
	 * 
	 * @param request current servlet request
	 * @return the newly constructed JspMerge which is associated with the given user's session
	 */	
	public static JspMerge newInstance(HttpServletRequest request) {
		// This replaces any JspMerge already in the session. It also drops this page's
		// InputObjectCache, so input objects from an earlier render of the same URI do not carry
		// over.
		JspMerge merge = new JspMerge(request.getRequestURI());
		request.getSession().setAttribute(m_SessionName, merge);
		
		// clear the input object cache of this page
		InputObjectCache.clearInstance(request);
		
		return merge;
	}
	
	/**
	 * utility method to get JspMerge from user's session
	 * 
	 * @param request current servlet request
	 * @return the JspMerge instance associated with the given user's session
	 */	
	public static JspMerge getInstance(HttpServletRequest request) {
		// This returns null until newInstance has run in this session.
		return (JspMerge)request.getSession().getAttribute(m_SessionName);
	}

	/**
	 * utility method to get JspMerge from user's session
	 * 
	 * @param session current servlet session
	 * @return the JspMerge instance associated with the given user's session
	 */	
	public static JspMerge getInstance(HttpSession session) {
		return (JspMerge)session.getAttribute(m_SessionName);
	}
	
	/**
	 * Utility method to get JspMerge from user's session when the JspMerge 
	 * is nested in several loops. 
	 * <p>
	 * Session Scope Hierarchy (Up to 1 level):<br>
	 * 1.  S - JspMerge.m_SessionName = "_jsp_merge".  Map. Get JspMerge by this name.<br> 
	 * 2.  S - JspMerge.m_SessionName = "_jsp_merge_current_row_row".  Map. Get JspMerge by this name.<br>
	 * 
	 * @param session HttpSession
	 * @param fromRows name to represent the table, a row belongs to. 
	 * 
	 * @return the JspMerge instance associated with the given user's session
	 */	
	public static JspMerge getInstance(HttpSession session, String fromRows) {
		// A null name falls back to the root instance. Otherwise the key is built from the name,
		// so "orders" reads "_jsp_merge_current_row_orders".
		if (fromRows == null)
			return (JspMerge)session.getAttribute(m_SessionName);
		return (JspMerge)session.getAttribute(m_SessionName + "_current_row_" + fromRows);
	}

	/**
	 * Utility method to set JspMerge from user's session when the JspMerge 
	 * is nested in several loops. 
	 * <p>
	 * Session Scope Hierarchy Illustration:<br>
	 * 1.  S - JspMerge.m_SessionName = "_jsp_merge".  Map. Get JspMerge by this name.<br> 
	 * 2.  S - JspMerge.m_SessionName = "_jsp_merge_current_row_row".  Map. Get JspMerge by this name.<br>
	 * 
	 * @param session HttpSession
	 * @param fromRows name to represent the table, a row belongs to
	 * @param merge JspMerge instance to store in rows   
	 */ 
	public static void setInstance(HttpSession session, String fromRows, JspMerge merge) {
		// A null name is stored under "_jsp_merge_current_row_null", which getInstance(session,
		// null) never reads.
		session.setAttribute(m_SessionName + "_current_row_" + fromRows, merge);
	}	
	
	/**
	 * stores the uri for the request this class
	 * is used for
	 */
	public String m_uri;
	
	/**
	 * private constructor to force the use of newInstance
	 */  
	private JspMerge(String uri) {
		m_uri = uri;
	}
	
	/**
	 * The root keeps "root". Rows created by addMergeRow get "name.n" instead.
	 */
	protected String m_id = "root";
	
	public void setId(String id){
		m_id = id;
	}
	
	public String getId() {
		return m_id;
	}
	
	protected Hashtable m_Tokens = new Hashtable();
	
	public void setToken( String tokenName, Object value ) {
		m_Tokens.put( tokenName, value );
	}
	public void setToken( String tokenName, int value ) {
		// The int is boxed, so getToken returns an Integer for this token.
		m_Tokens.put( tokenName, new Integer(value) );
	}
	
	public Object getToken( String tokenName ) {
		return m_Tokens.get( tokenName );
	}
	
	protected Hashtable m_SelectOptionsList = new Hashtable();
	
	/**
	 * Stores a list of select options as a java.util.Vector.
	 * 
	 * @param selectOptionsName
	 * @param options
	 */  
	public void setSelectOptionsList( String selectOptionsName, Vector options ) {
		m_SelectOptionsList.put( selectOptionsName, options );
	} // end setSelectOptionsList
	
	public Vector getSelectOptionsList( String SelectOptionsName ) {
		return (Vector)m_SelectOptionsList.get( SelectOptionsName );
	} // end getSelectOptionsList (Vector)
	
	protected Hashtable m_Entities = new Hashtable();
	
	public void setEntity(String entityName, Entity value) {
		m_Entities.put( entityName, value );
	}
	
	public Entity getEntity( String entityName ) {
		return (Entity)m_Entities.get( entityName );
	}
	
	
	/**
	 * merge row stores a related set of merge rows as a vector associated
	 * with the given token's name.  addMergeRow creates the vector if it
	 * does not exist yet. 
	 */
	protected Hashtable m_MergeRows = new Hashtable();
	
	/**
	 * Each row shares the parent's URI and points back to it through m_ParentMergeObject.
	 */
	public JspMerge addMergeRow( String rowName ) {
		Vector rows = getMergeRows(rowName);
		JspMerge newMerge = new JspMerge(m_uri);
		newMerge.m_ParentMergeObject = this;
		if (rows ==  null) {
			rows = new Vector();
			newMerge.setId( rowName + ".1" );
			rows.add(newMerge);
			setMergeRows( rowName, rows ); 
		}
		else {
			// Ids are 1-based and come from the current list size, so the third row of "items" is
			// "items.3". Removing rows and then adding more can repeat an id.
			newMerge.setId( rowName + "." + (rows.size() + 1) );
			rows.add(newMerge);
		}
		return newMerge;
	}
	
	public Vector getMergeRows(String rowName) {
		return (Vector) m_MergeRows.get(rowName);
	}
	
	public void setMergeRows(String rowName, Vector rows) {
		m_MergeRows.put( rowName, rows );
	}
	
	/**
	 * JspMerge object store the pointers to merge objects that are linked to each other out of
	 * the 'table-looping' process.
	 */
	protected JspMerge m_ParentMergeObject;

}
