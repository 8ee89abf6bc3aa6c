package com.valdatra.struts.form;

import com.valdatra.util.Config;

import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaClass;
import org.apache.commons.beanutils.DynaProperty;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;

/**
 * Form bean whose properties are whatever names the page posts or the action sets, including
 * names with a page index such as "items{3}". The Z tags register per property the metadata of
 * the field they render.
 */
public class DynaObjectForm extends ActionForm implements DynaBean, DynaClass
{
	private static Logger m_log = Config.getLogger(DynaObjectForm.class);

	protected Hashtable m_values = new Hashtable();
	protected Hashtable m_uids = new Hashtable();
	protected Hashtable m_dateFormats = new Hashtable();
	protected Hashtable m_validate = new Hashtable();
	protected Hashtable m_selectOptions = new Hashtable();
	protected Hashtable m_translateSelectOptions = new Hashtable();
	protected Hashtable m_isRequired = new Hashtable();
	protected Object m_vo;

	/**
	 * The value object that ZSelectTag asks for option lists (an IDynaObject).
	 */
	public Object getVo() { return m_vo; }
	public void setVo(Object vo) { m_vo = vo; }

	/**
	 * Keeps the unique id with its property and returns the name the field is rendered under.
	 * Until a value is posted under that name, it reads as the property's value.
	 */
	public String registerUid(String uniqueId, String property)
	{
		String uid = property + "_" + uniqueId;
		m_uids.put(uid, property);
		m_log.debug("Registered uid: " + uid + " -> " + property);
		return uid;
	}

	/**
	 * The property registered under a unique id name, or null.
	 */
	public String getUidProperty(String uid) { return (String)m_uids.get(uid); }

	public void setDateFormat(String property, String format) { m_dateFormats.put(property, format); }
	public String getDateFormat(String property) { return (String)m_dateFormats.get(property); }

	public void setValidate(String property, String validate) { m_validate.put(property, validate); }
	public String getValidate(String property) { return (String)m_validate.get(property); }

	public void setSelectOptions(String property, Vector options) { m_selectOptions.put(property, options); }
	public Vector getSelectOptions(String property) { return (Vector)m_selectOptions.get(property); }

	public void setTranslateSelectOptions(String property, Boolean translate) { m_translateSelectOptions.put(property, translate); }
	public Boolean getTranslateSelectOptions(String property) { return (Boolean)m_translateSelectOptions.get(property); }

	public void setIsRequired(String property, Boolean isRequired) { m_isRequired.put(property, isRequired); }
	public Boolean getIsRequired(String property) { return (Boolean)m_isRequired.get(property); }

	//+++++++++++++++++++++++++++++++++++++++++++++++
	// DynaBean: values by name
	public Object get(String name)
	{
		Object value = m_values.get(name);
		if (value == null && m_uids.containsKey(name))
			value = m_values.get(m_uids.get(name));
		return value;
	}

	public void set(String name, Object value)
	{
		if (value == null)
			m_values.remove(name);
		else
			m_values.put(name, value);
	}

	public boolean contains(String name, String key) { return false; }
	public Object get(String name, int index) { return Array.get(get(name), index); }
	public Object get(String name, String key) { return null; }
	public void remove(String name, String key) {}
	public void set(String name, int index, Object value) { Array.set(get(name), index, value); }
	public void set(String name, String key, Object value) {}

	public DynaClass getDynaClass() { return this; }

	//+++++++++++++++++++++++++++++++++++++++++++++++
	// DynaClass: every name is a property, typed by its current value (String when unset)
	public String getName() { return getClass().getName(); }

	public DynaProperty getDynaProperty(String name)
	{
		Object value = get(name);
		return new DynaProperty(name, (value == null) ? String.class : value.getClass());
	}

	public DynaProperty[] getDynaProperties()
	{
		DynaProperty[] properties = new DynaProperty[m_values.size()];
		int i = 0;
		for (Enumeration e = m_values.keys(); e.hasMoreElements();)
			properties[i++] = getDynaProperty((String)e.nextElement());
		return properties;
	}

	public DynaBean newInstance() throws IllegalAccessException, InstantiationException
	{
		return (DynaBean)getClass().newInstance();
	}
}
