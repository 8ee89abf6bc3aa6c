/*
 * Fetches the merge page through the web test harness and checks the rendered HTML for each merge
 * tag's output. Each output sits inside a name=[...] wrapper, which lets a plain substring search
 * find it; the checks cover token lookup, text replacement, alternating table rows, the empty
 * case, removal and a timing comment.
 */
package com.valdatra.customtag;

import com.valdatra.WebTestCase;

public class MergeTagsTest extends WebTestCase {

	public void testMergeTagsRenderSessionData() throws Exception {
		String page = get("/merge.jsp");
		assertTrue(page, page.indexOf("token=[World] missing=[none]") > -1);
		assertTrue(page, page.indexOf("text=[say hello]") > -1);
		assertTrue(page, page.indexOf("replaced=[Hi World]") > -1);
		// Row classes alternate starting with white, so the three rows come out white, grey,
		// white, each as index:column/value.
		assertTrue(page, page.indexOf("rows=[<tr class=\"white\">1:c1/1</tr><tr class=\"grey\">2:c2/2</tr><tr class=\"white\">3:c3/3</tr>]") > -1);
		assertTrue(page, page.indexOf("empty=[no rows]") > -1);
		assertTrue(page, page.indexOf("remove=[kept-nothing]") > -1);
		// The timing comment is checked by its opening marker and its "ms: from page-->" ending,
		// since the number of milliseconds between them varies per request.
		assertTrue(page, page.indexOf("<!-- ") > -1 && page.indexOf("ms: from page-->") > -1);
		assertTrue(get("/merge.jsp").indexOf("debug=[<!-- ") > -1);
	}
}
