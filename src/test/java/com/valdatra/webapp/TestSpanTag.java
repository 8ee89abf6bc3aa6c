package com.valdatra.webapp;

import com.valdatra.struts.taglib.ZSpanTag;

import java.util.Vector;

/**
 * Span tag that supplies no select options for any name.
 */
public class TestSpanTag extends ZSpanTag {
	public Vector getSelectOptionValues(String name) {
		return null;
	}
}
