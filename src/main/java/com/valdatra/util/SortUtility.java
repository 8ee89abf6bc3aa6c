package com.valdatra.util;

import java.util.Enumeration;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Sort operations utility
 */

public class SortUtility {

    // log for this class
    private static Logger m_log = Config.getLogger(SortUtility.class);
        
	/**
	 * Sort the elements of an Enumeration.
	 * 
	 * @param keys 
	 * @return Sorted Vector.
	 */
	public static Vector sort(Enumeration keys) {
		Vector v  = new java.util.Vector();
		while (keys.hasMoreElements()) {
			v.addElement(keys.nextElement());
		}
		// Drains the enumeration; it is left with no more elements.
		return sort(v);
	}
	
	/**
	 * Sort a Vector in place.
	 * 
	 * @param v 
	 * @return Sorted Vector.
	 */
	public static Vector sort(Vector v) {
		// sort
		QSortAlgorithm sort = new QSortAlgorithm();
		// Sorts the given vector in place and returns that same reference; a failure is logged,
		// not thrown.
		try {
			sort.sort(v);
		} catch (Exception e) {
			m_log.error("Cannot sort vector: " + e.toString());
		}	
			
		return v;
	}
}
