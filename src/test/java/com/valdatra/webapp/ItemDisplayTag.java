package com.valdatra.webapp;

import com.valdatra.customtag.EntityDisplayTag;

import java.util.Vector;

import javax.servlet.jsp.JspTagException;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * The test application's display tag: shows a property of the bean named by id in page scopes.
 */
public class ItemDisplayTag extends EntityDisplayTag {

	public Object getPropertyValue() throws JspTagException {
		try {
			return PropertyUtils.getProperty(pageContext.findAttribute(m_Id), m_Property);
		} catch (Exception e) {
			throw new JspTagException(e.toString());
		}
	}

	public Vector getGlobalSelectOptions(String selectOptionsList) {
		return null;
	}
}
