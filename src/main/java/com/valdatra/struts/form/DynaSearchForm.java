package com.valdatra.struts.form;

import java.util.Hashtable;

/**
 * DynaObjectForm of a search page: each field also keeps the search type it is matched with.
 */
public class DynaSearchForm extends DynaObjectForm
{
	protected Hashtable m_searchTypes = new Hashtable();

	public void setSearchType(String property, String searchType) { m_searchTypes.put(property, searchType); }
	public String getSearchType(String property) { return (String)m_searchTypes.get(property); }
}
