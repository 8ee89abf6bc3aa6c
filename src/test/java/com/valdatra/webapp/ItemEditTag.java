/*
 * Edit tag for Item that reads properties from the entity m_merge holds under m_Id. It writes
 * posted text back, converted to each property's declared type. Bean access goes through
 * PropertyUtils, and read failures become a JspTagException.
 */
package com.valdatra.webapp;

import com.valdatra.customtag.EntityEditTag;
import com.valdatra.customtag.filter.Filter;
import com.valdatra.customtag.input.InputObject;
import com.valdatra.entity.Entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Vector;

import javax.servlet.jsp.JspTagException;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * The test application's edit tag over the Item entity that the page puts in JspMerge.
 */
public class ItemEditTag extends EntityEditTag {

	public Object getPropertyValue() throws JspTagException {
		try {
			return PropertyUtils.getProperty(m_merge.getEntity(m_Id), m_Property);
		} catch (Exception e) {
			throw new JspTagException(e.toString());
		}
	}

	/**
	 * The same three value and label pairs are returned whatever list is named.
	 */
	public Vector getGlobalSelectOptions(String selectOptionsList) {
		Vector options = new Vector();
		options.add(new String[] { "red", "Red" });
		options.add(new String[] { "blue", "Blue" });
		options.add(new String[] { "green", "Green" });
		return options;
	}

	/**
	 * Only the colors property takes several values.
	 */
	public boolean isPropertyMultiValue() {
		return "colors".equals(m_Property);
	}

	public Object setPropertyValue(Entity entity, InputObject input) throws Exception {
		Filter filter = input.getFilter();
		String text = input.getNewValue();
		Class type = PropertyUtils.getPropertyType(entity, input.getPropertyName());
		Object value = text;
		// Boolean is tested before the null check, so null text still goes to parseToBoolean. For
		// other types null stays null, and unlisted types keep the raw text.
		if (type == Boolean.class)
			value = filter.parseToBoolean(text);
		else if (text == null)
			value = null;
		else if (type == Integer.class)
			value = filter.parseToInteger(text);
		else if (type == BigDecimal.class)
			value = new BigDecimal(text);
		else if (type == Date.class)
			value = filter.parseToDate(text);
		PropertyUtils.setProperty(entity, input.getPropertyName(), value);
		return value;
	}
}
