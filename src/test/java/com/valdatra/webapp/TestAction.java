/*
 * Struts action that checks a deny parameter in its security hook. It then fills a DynaObjectForm
 * with fixed values, adds three error messages and forwards to ok.
 */
package com.valdatra.webapp;

import com.valdatra.struts.action.BaseAction;
import com.valdatra.struts.form.DynaObjectForm;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * The test application's action: fills the form and adds error messages, unless the caller is
 * turned away by the security hook.
 */
public class TestAction extends BaseAction {

	public Logger getLogger() {
		return Logger.getLogger(TestAction.class);
	}

	public ActionForward processSecurity(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		// Any deny parameter, even an empty one, forwards to denied; null lets processing
		// continue.
		return (request.getParameter("deny") != null) ? mapping.findForward("denied") : null;
	}

	public ActionForward process(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) {
		DynaObjectForm form = (DynaObjectForm) actionForm;
		// Passing novo keeps the form's existing value object instead of setting a fresh TestVo.
		if (request.getParameter("novo") == null)
			form.setVo(new TestVo());
		form.set("title", "Lamp <b>");
		// Keys such as qty{2} and choice{1} are set as literal strings.
		form.set("qty{2}", "7");
		form.set("choice{1}", "yes");
		form.set("size", "L");
		form.set("zero", "0.00");
		form.set("negative", "-3");
		form.set("wiki", "First [http://example.com/a Link]\n\nSecond");
		form.set("text", "a < b\nc");
		form.set("millis", "90061000.7");
		form.set("sizes", new Vector(Arrays.asList(new String[] { "S", "L", "X<i>" })));
		Vector rows = new Vector();
		// Builds four rows, each a Hashtable with one amount entry.
		int[] amounts = { 4, 1, 10, 3 };
		for (int i = 0; i < amounts.length; i++) {
			Hashtable row = new Hashtable();
			row.put("amount", new Integer(amounts[i]));
			rows.add(row);
		}
		form.set("rows", rows);
		addErrorMessage(request, "First problem");
		// Two messages go in as a list, after the single first one.
		addErrorMessages(request, Arrays.asList(new String[] { "Second problem", "Third problem" }));
		return mapping.findForward("ok");
	}
}
