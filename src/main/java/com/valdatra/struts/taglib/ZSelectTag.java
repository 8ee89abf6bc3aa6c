package com.valdatra.struts.taglib;

import com.valdatra.struts.form.DynaObjectForm;
import com.valdatra.struts.form.DynaSearchForm;
import com.valdatra.struts.form.IDynaObject;
import com.valdatra.struts.util.StrutsUtil;
import com.valdatra.util.Util;
import com.valdatra.util.jsp.JspDebug;

import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.log4j.Logger;
import org.apache.struts.taglib.html.Constants;
import org.apache.struts.taglib.html.SelectTag;
import org.apache.struts.util.ResponseUtils;

/**
 * Select tag that fills its options from the form's dyna object or a subclass lookup, puts
 * configured options in front, and registers field metadata on the form bean.
 */
public class ZSelectTag extends SelectTag {
  // Use Log4j for logging 
  private static Logger m_log = Logger.getLogger(ZSelectTag.class);

	protected JspDebug m_jspd;

  /**
   * Sets the property, converted to the name used by the form bean.
   */
  @Override
  public void setProperty(String propertyName) {
    super.setProperty(StrutsUtil.convertPropertyNameToFormName(pageContext, propertyName));
  }



  public String m_selectOptionsList = null;
  public String m_isRequired;
  public String m_searchType;
  public String m_defaultSelectedOptions;
  public String m_prependOptions;

  /**
   * Sets the list of select options sent to the JSP
   */
  public void setZlSelectOptionsList(String name) {
    m_selectOptionsList = name;
  }

  /**
   * Gets the list of select options sent to the JSP
   */
  public String getZlSelectOptionsList() {
    return m_selectOptionsList;
  }

  /**
   * Sets whether the field is required
   */
  public void setZlIsRequired(String isRequired) {
    m_isRequired = isRequired;
  }

  /**
   * Gets whether the field is required
   */
  public String getZlIsRequired() {
    return m_isRequired;
  }

  /**
   * Sets the search type (e.g. ignore)
   */
  public void setZlSearchType(String type) {
    m_searchType = type;
  }

  /**
   * Gets the search type (e.g. ignore)
   */
  public String getZlSearchType() {
    return m_searchType;
  }

  /**
   * Sets the comma separated default value(s) selected by the list.  These are used only
   * when the bean property has no selected value.
   */
  public void setZlDefaultSelectedOptions(String options) {
    m_defaultSelectedOptions = options;
  }

  /**
   * Gets the default value(s) selected by the list.
   */
  public String getZlDefaultSelectedOptions() {
    return m_defaultSelectedOptions;
  }

  /**
   * Sets the list to prepend to the select options
   */
  public void setZlPrependOptions(String values) {
    m_prependOptions = values;
  }

  /**
   * Gets the list of options to prepend to the select option
   */
  public String getZlPrependOptions() {
    return m_prependOptions;
  }

  /**
   * Looks up the select options, from the form's dyna object if available, and prepends
   * the configured options.
   */
	public Vector getSelectOptionValues() {
    // The local name is the options list key, while this.name is the page attribute holding the
    // form bean.
    String name = getZlSelectOptionsList();
    Vector selectOptionValues = null;
		Object bean = pageContext.findAttribute(this.name);
    // Without a value object the subclass fallback and the prepend options still apply.
    if (name != null && bean instanceof DynaObjectForm && ((DynaObjectForm) bean).getVo() != null) {
      DynaObjectForm form = (DynaObjectForm) bean;

			//Retrieve the bean that is passed to DynaObject
			Object vo = form.getVo();

			m_jspd.log("DynaObject found");
			// The value object must implement IDynaObject, otherwise this cast throws
			// ClassCastException.
			IDynaObject o = (IDynaObject) vo;
			selectOptionValues = o.getSelectOptionValues(name);
			m_jspd.log("Custom Dyna object select values (" + name + "): " + selectOptionValues);
    }
    // Falls back to the subclass hook, which returns null in this class.
    if (selectOptionValues == null) {
      selectOptionValues = getSelectOptionValues(name);
    }
    String prepend = getZlPrependOptions();
    if (!Util.isBlankOrNull(prepend)) {
      // Split into parts
      Vector newOptions = new Vector();
      // Entries are comma separated, each "value=label" or a bare word used as both. Only the
      // first '=' splits, and both sides are trimmed: "=All, N=No, Y" gives {"", "All"}, {"N",
      // "No"}, {"Y", "Y"}.
      Vector nameValues = Util.split(",", prepend);
      Iterator it = nameValues.iterator();

      while(it.hasNext()) {
        String nameValue = (String) it.next();
        nameValue = nameValue.trim();
        String optionName = nameValue;
        String value = nameValue;
        int equalSign = nameValue.indexOf("=");
        if (equalSign > -1) {
          optionName = nameValue.substring(0, equalSign).trim();
          value = nameValue.substring(equalSign + 1).trim();
        }
        String[] entry = {optionName, value};
        newOptions.add(entry);
      }
      // Prepended entries come first. Every element must be a String[] of {value, label}, because
      // doEndTag reads it that way.
      if (selectOptionValues != null) {
        newOptions.addAll(selectOptionValues);
      }
      selectOptionValues = newOptions;
    }
    return selectOptionValues;
  }


  /**
   * Returns the list of select options for this list
   */
  public Vector getSelectOptionValues(String name) {
    // Hook for subclasses. Returning null leaves only the dyna object and prepend options.
    return null;
  }

  /**
   * Registers the required flag, select options and search type on the form bean
   * @throws JspException
   */
  @Override
  public int doStartTag() throws JspException { 
    // This must run before anything else, since getSelectOptionValues and doEndTag both log
    // through m_jspd.
    m_jspd = new JspDebug((HttpServletRequest)pageContext.getRequest(), m_log, "zl.selectTag." + getProperty());

    // check for is required flag
    String isRequired = getZlIsRequired();
    if (isRequired != null) {
			// The form under Constants.BEAN_KEY must be a DynaObjectForm; a null or other form
			// throws here.
			DynaObjectForm form = (DynaObjectForm) pageContext.findAttribute(Constants.BEAN_KEY);
			m_jspd.log("Property is required: " + getProperty() + ", " + isRequired + ", " + form);
			form.setIsRequired(getProperty(), Util.getBooleanFromString(isRequired));
    }

    // Check for select list
  	String selectOptionsList = getZlSelectOptionsList();
  	if (selectOptionsList != null) {
	  	// Options are computed here for registration, and again in doEndTag for rendering.
	  	Vector selectOptions = getSelectOptionValues();
	  	if (selectOptions == null)
	  		m_jspd.warn("Select option is not defined: " + selectOptionsList);
	  	else {
				m_jspd.log("Select option: " + selectOptionsList);
				DynaObjectForm form = (DynaObjectForm) pageContext.findAttribute(Constants.BEAN_KEY);
				form.setSelectOptions(getProperty(), selectOptions);
      }
    }
    // check for search type
    String searchType = getZlSearchType();
    if (searchType != null) {
			// Search type needs a DynaSearchForm under the same key.
			DynaSearchForm form = (DynaSearchForm) pageContext.findAttribute(Constants.BEAN_KEY);
			m_jspd.log("Search Type: " + getProperty() + ", " + searchType + ", " + form);
			form.setSearchType(getProperty(), searchType);
    } 

    // Rendering of the select starts only after the form bean holds the field metadata.
    return super.doStartTag();
  } 

  /**
   * Override the end tag to write the options, marking the selected or default values
   * @throws JspException
   */
  @Override
  public int doEndTag() throws JspException { 
    String selectOptionsList = getZlSelectOptionsList();
    if (selectOptionsList != null) {
      Object bean = pageContext.findAttribute(name);
      String[] match = null;
      try {
        // Any error reading the property is caught and logged, and match stays null.
        match = BeanUtils.getArrayProperty(bean, property);
        m_jspd.log("Selected value: " + property + " in bean - " + bean + ": " + Util.join(", ", match));
      } catch (Exception e) {
        m_jspd.log("No Such property: " + property + " in bean - " + bean);
      }
      // A missing or unreadable property behaves like no selection, so the defaults apply.
      if (match == null)
        match = new String[0];
      if (match.length == 0) {
        // try the default values
        String defaultValues = getZlDefaultSelectedOptions();
        m_log.debug("defaultValues: " + defaultValues);
        // "A, B" becomes {"A", "B"}. Defaults are ignored whenever the bean has at least one
        // value.
        if (defaultValues != null) {
          Vector values = Util.split(",", defaultValues);
          Iterator it = values.iterator();
          match = new String[values.size()];
          int i = 0;
          while(it.hasNext()) {
            String value = (String) it.next();
            match[i++] = value.trim();
          }
        }
      }


      m_jspd.log("Building select options: " + selectOptionsList);
      Vector selectOptions = getSelectOptionValues();
      StringBuffer optionsHtml = new StringBuffer();
      if (selectOptions != null) {
        Iterator it = selectOptions.iterator();
        while(it.hasNext()) {
          String[] entry = (String[]) it.next();
          optionsHtml.append("<option value=\"");
          // Value and label are both HTML-filtered, but selection compares the raw value, exactly
          // and case-sensitively.
          optionsHtml.append(ResponseUtils.filter(entry[0]));
          optionsHtml.append("\"");
          // Determine if is selected
          for (int i = 0; i < match.length; i++ ) {
            if (match[i].equals(entry[0])) {
              optionsHtml.append(" selected");
              break;
            }
          }
          optionsHtml.append(">");
          optionsHtml.append(ResponseUtils.filter(entry[1]));
          optionsHtml.append("</option>\n");
        }
      }
      // Options must be written before super.doEndTag, which finishes the select element.
      ResponseUtils.write(pageContext, optionsHtml.toString());
    } 
    return super.doEndTag();
  }
}
