/*
 * Checks the rendered /text.jsp page against fixed fragments after seeding test_item row 5. It
 * covers limited text, replacement, entity tokens, an escaped tag source and the absence of a
 * database entry.
 */
package com.valdatra.struts;

import com.valdatra.WebTestCase;
import com.valdatra.database.Database;

public class TextTagsTest extends WebTestCase {

	public void testLimitReplaceAndEntityTokens() throws Exception {
		// Removing row 5 first lets the insert succeed even if an earlier run left that row
		// behind.
		new Database().executeUpdate("delete from test_item where item_id = 5");
		new Database().executeUpdate("insert into test_item (item_id, title, qty) values (5, 'Lamp <b>', 2)");
		String page = get("/text.jsp");
		assertTrue(page, page.indexOf("short=[tiny abcd- efgh- ij]") > -1);
		assertTrue(page, page.indexOf("long=[S=one two...more F=one two three four five six seven]") > -1);
		assertTrue(page, page.indexOf("wiki=[S=<p>First...more</p> F=<p>First para</p>\n<p>Second para</p>\n]") > -1);
		assertTrue(page, page.indexOf("missing=[empty]") > -1);
		assertTrue(page, page.indexOf("replace=[Title: Lamp &lt;b&gt;|no document|<p>First para</p>\n<p>Second para</p>\n]") > -1);
		assertTrue(page, page.indexOf("entity=[Lamp &lt;b&gt; has 2]") > -1);
		assertTrue(page, page.indexOf("title => class java.lang.String") > -1);
		assertTrue(page, page.indexOf("&lt;zl:write name=\"it\" property=\"qty\" /&gt;") > -1);
		assertTrue(page, page.indexOf("database =>") < 0);
	}
}
