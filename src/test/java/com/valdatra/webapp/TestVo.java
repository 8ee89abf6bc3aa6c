package com.valdatra.webapp;

import com.valdatra.struts.form.IDynaObject;

import java.util.Vector;

/**
 * The test application's value object: it knows the "sizes" option list.
 */
public class TestVo implements IDynaObject {

	public static Vector sizes() {
		Vector options = new Vector();
		options.add(new String[] { "S", "Small" });
		options.add(new String[] { "M", "Medium" });
		options.add(new String[] { "L", "Large" });
		return options;
	}

	public Vector getSelectOptionValues(String name) {
		return "sizes".equals(name) ? sizes() : null;
	}
}
