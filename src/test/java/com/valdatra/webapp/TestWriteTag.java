/*
 * Test write tag that answers each select option lookup by passing the name to a newly created
 * TestVo.
 */
package com.valdatra.webapp;

import com.valdatra.struts.taglib.ZWriteTag;

import java.util.Vector;

public class TestWriteTag extends ZWriteTag {
	public Vector getSelectOptionValues(String name) {
		return new TestVo().getSelectOptionValues(name);
	}
}
