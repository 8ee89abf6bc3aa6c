package com.valdatra.struts.form;

import java.util.Vector;

/**
 * A value object that supplies the option lists of the select fields rendered from its form.
 */
public interface IDynaObject
{
	/**
	 * The options of the named list, each a String[] {value, label}; null when the list is unknown.
	 */
	public Vector getSelectOptionValues(String name);
}
