package com.valdatra.util.jsp;

import com.valdatra.customtag.input.InputObject;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Container for a group of InputObjects stored in the session of the user.  The <code>
 * #getInstance </code> method implements a simple singleton.
 * 
 */
public class InputObjectCache {	

	/* **********************************
	 * STATIC UTILITY METHODS
	 * **********************************/

	/**
	 * name used to store attribute in session
	 */
	protected static String m_SessionName = "_jsp_input_object_cache";
	
	/**
	 * utility method to get JSP InputObjectCache from user's session
	 * 
	 * @param request current servlet request
	 * @return the InputObjectCache associated with the given user's session
	 */	
	public static InputObjectCache getInstance(HttpServletRequest request) {
		// The cache is keyed by request URI, so each page gets its own cache within a session.
		// getRequestURI does not include the query string, so pages that differ only in parameters
		// share one cache.
		return getInstance(request.getRequestURI(), request.getSession());	
	}
	
	/**
	 * utility method to get JSP InputObjectCache from user's session
	 * 
	 * @param uri current servlet request uri
	 * @param session current servlet request session
	 * @return the InputObjectCache associated with the given user's session
	 */
	public static synchronized InputObjectCache getInstance(String uri, HttpSession session) {
		// The session holds a single Hashtable that maps URI to cache. The table is created lazily
		// and is only stored once a cache is added to it; concurrent first calls take turns.
		Hashtable pageInputObjects = (Hashtable)session.getAttribute(m_SessionName);
		if (pageInputObjects == null) 
			pageInputObjects = new Hashtable();
			
		if (pageInputObjects.containsKey(uri))
			return (InputObjectCache)pageInputObjects.get(uri);
		
		// otherwise, create a new instance and store it
		InputObjectCache cache = new InputObjectCache();
		pageInputObjects.put(uri, cache);
		// This is set again every time a new cache is added, even when the table was already in
		// the session.
		session.setAttribute(m_SessionName, pageInputObjects);
		return cache;
	}
	
	/**
	 * removes the cache of the requested page from the user's session
	 * 
	 * @param request current servlet request
	 */
	public static void clearInstance(HttpServletRequest request) {
		Hashtable pageInputObjects = (Hashtable)request.getSession().getAttribute(m_SessionName);

		String uri = request.getRequestURI();
		// Nothing happens if there is no table or no entry for this URI. The table stays in the
		// session even when it becomes empty.
		if (pageInputObjects != null && pageInputObjects.containsKey(uri))
			pageInputObjects.remove(uri);				
	}

	/**
	 * constructor declared private to force clients to use singleton
	 */
	private InputObjectCache() {
	}

	/**
	 * hashtable to store input objects
	 */
	protected Hashtable m_InputObjects = new Hashtable();
	
	/**
	 * method to add an InputObject instance to this collection
	 * 
	 * @param name string name associated with this input object
	 * @param value object of type InputObject
	 */
	public void setInputObject(String name, InputObject value) {
		// Hashtable.put throws NullPointerException for a null name or value.
		m_InputObjects.put(name, value);
	}
	
	/**
	 * method to retrieve an InputObject based on its key
	 * 
	 * @param name string name associated with the input object in this cache
	 * @return InputObject instance associated with the given key
	 */
	public InputObject getInputObject(String name) {
		return (InputObject)m_InputObjects.get(name);
	}
	
	/**
	 * method to retrieve a collection of InputObject's where this
	 * collection contains all objects stored with a key that starts
	 * with the value passed in.  
	 * 
	 * @param startsWith string to compare to key names in the cache
	 * @return collection of InputObject's from the cache whose key starts
	 * 		   with the given string
	 */
	public Collection getInputObjectsStartingWith(String startsWith) {
		Enumeration keys = m_InputObjects.keys();
		Vector inputObjects = new Vector();
		while (keys.hasMoreElements()) {
			// Keys are cast to String. A table passed to setInputObjects with non-String keys
			// fails here with ClassCastException. An empty prefix matches every key.
			String key = (String)keys.nextElement();
			if (key.startsWith(startsWith))
				inputObjects.add(m_InputObjects.get(key));
		}
		
		// This is a new Vector whose order follows Hashtable enumeration and is not sorted.
		return inputObjects;
	}

	/**
	 * method to retrieve the entire set of input objects stored in
	 * this object. Returns a Hashtable of InputObject instances keyed
	 * by name strings.
	 * 
	 * @return hashtable of all InputObjects in this object
	 */
	public Hashtable getInputObjects() {
		// This returns the live table, so changes made by the caller write through to the cache.
		return m_InputObjects;
	}
	
	/**
	 * method to store an entire hashtable of InputObject instances in
	 * this object.
	 * 
	 * @param inputObjects hashtable of InputObject instances
	 */
	public void setInputObjects(Hashtable inputObjects) { 
		// The given table itself is kept, not a copy.
		m_InputObjects = inputObjects;
	}

}
