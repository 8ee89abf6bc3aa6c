/*
 * Search tag for Item that reads no property values, borrows ItemEditTag's fixed option list, and
 * turns posted input into a search value.
 */
package com.valdatra.webapp;

import com.valdatra.customtag.EntitySearchTag;
import com.valdatra.customtag.filter.Filter;
import com.valdatra.customtag.input.InputObject;
import com.valdatra.entity.Entity;

import java.util.Vector;

import javax.servlet.jsp.JspTagException;

/**
 * The test application's search tag over Item: posted text is searched as given, dates as parsed.
 */
public class ItemSearchTag extends EntitySearchTag {

	public Object getPropertyValue() throws JspTagException {
		return null;
	}

	public Vector getGlobalSelectOptions(String selectOptionsList) {
		return new ItemEditTag().getGlobalSelectOptions(selectOptionsList);
	}

	/**
	 * Nothing is written to the entity; a date filter yields the parsed date and any other filter
	 * yields the raw text.
	 */
	public Object setPropertyValue(Entity entity, InputObject input) throws Exception {
		if (input.getFilter().getFilterType() == Filter.FILTER_DATE)
			return input.getFilter().parseToDate(input.getNewValue());
		return input.getNewValue();
	}
}
