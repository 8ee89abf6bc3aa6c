/*
 * Requests /test.do through the web harness and checks the rendered output of custom form,
 * message, write and span tags, each wrapped as name=[...]. A deny parameter checks that the
 * security hook forwards elsewhere, and novo=1 checks a shortened option list.
 */
package com.valdatra.struts;

import com.valdatra.WebTestCase;
import com.valdatra.struts.taglib.ZMessagesTag;

public class StrutsTest extends WebTestCase {

	private void assertIn(String expected, String page) {
		// The failure message includes the expected text and the whole page, so a failing case
		// shows what was actually rendered.
		assertTrue(expected + "\n---\n" + page, page.indexOf(expected) > -1);
	}

	public void testActionFormAndTags() throws Exception {
		String page = get("/test.do");
		// Messages sit between the ZMessagesTag start and end markers, each followed by a
		// semicolon.
		assertIn("messages=[" + ZMessagesTag.Message_START_MARKER + "First problem;Second problem;Third problem;" + ZMessagesTag.Message_END_MARKER + "]", page);
		// Values are HTML-escaped, and field names carry the suffixes _u1, _p1 and _t1. Indexed
		// names put the index in braces.
		assertIn("text=[<input type=\"text\" name=\"title_u1\" value=\"Lamp &lt;b&gt;\">]", page);
		assertIn("indexed=[<input type=\"text\" name=\"qty{2}\" value=\"7\">]", page);
		assertIn("password=[<input type=\"password\" name=\"title_p1\" value=\"Lamp &lt;b&gt;\">]", page);
		assertIn("textarea=[<textarea name=\"wiki_t1\">First [http://example.com/a Link]", page);
		assertIn("radios=[<input type=\"radio\" name=\"choice{0}\" value=\"yes\"><input type=\"radio\" name=\"choice{1}\" value=\"yes\" checked=\"checked\">]", page);
		assertIn("select=[<select name=\"size\"><option value=\"\">Any</option>\n<option value=\"N\">None</option>\n<option value=\"S\">Small</option>\n"
				+ "<option value=\"M\">Medium</option>\n<option value=\"L\" selected>Large</option>\n</select>]", page);
		// A multiple select marks every chosen option, here Small and Medium.
		assertIn("<option value=\"S\" selected>Small</option>\n<option value=\"M\" selected>Medium</option>\n<option value=\"L\">Large</option>", page);
		assertIn("registered=[true,required,yyyy,like,3,true,title,exact,true,5,exact]", page);
		// With novo=1 the size list shrinks to Any and None.
		assertIn("select=[<select name=\"size\"><option value=\"\">Any</option>\n<option value=\"N\">None</option>\n</select>]", get("/test.do?novo=1"));
	}

	public void testSecurityHookForwards() throws Exception {
		// deny=1 makes the action forward to a page whose whole body is "denied".
		assertEquals("denied", get("/test.do?deny=1").trim());
	}

	public void testWriteAndSpanTags() throws Exception {
		String page = get("/test.do");
		assertIn("map=[Large|Small, Large, X&lt;i&gt;]", page);
		// Four values summing to 18 give an average of 4.5, and the median is shown with two
		// decimals.
		assertIn("size=[4] sum=[18] average=[4.5] median=[3.50]", page);
		assertIn("add=[12] ifNull=[none] ifZero=[nothing]", page);
		assertIn("plural=[(7 items)]", page);
		assertIn("escaped=[Lamp &lt;b&gt;]", page);
		assertIn("wiki=[<p>First <a href=\"http://example.com/a\">Link</a></p>\n<p>Second</p>\n]", page);
		assertIn("html=[a &lt; b<br/>\nc]", page);
		// Milliseconds are spelled out as day, hour, minute and second words.
		assertIn("millis=[1 day 1 hour 1 minute 1 second]", page);
		assertIn("dashes=[First-http-example-com-a-Link-Second]", page);
		// A positive value gets class up in green, a negative one class down with no style, and
		// zero is grey with two decimals.
		assertIn("span=[<span class=\"up\" style=\"color:green\">7</span>|<span class=\"down\">-3</span>|<span class=\"n\" style=\"color:grey\">0.00</span>]", page);
	}
}
