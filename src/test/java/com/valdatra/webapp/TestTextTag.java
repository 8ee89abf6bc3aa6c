package com.valdatra.webapp;

import com.valdatra.struts.taglib.ZTextTag;

import java.util.Vector;

/**
 * Text tag that takes select options from TestVo, which only knows sizes.
 */
public class TestTextTag extends ZTextTag {
	public Vector getSelectOptionValues(String name) {
		return new TestVo().getSelectOptionValues(name);
	}
}
