/*
 * Drives the test webapp's display, edit and search pages over HTTP and checks the rendered HTML,
 * the errors they report and the rows posts leave in test_item. Each edit or search test first
 * resets item 5 through item(). Expected dates and numbers use this JVM's default locale, which
 * the embedded server shares.
 */
package com.valdatra.customtag;

import com.valdatra.WebTestCase;
import com.valdatra.database.Database;
import com.valdatra.entity.Item;
import com.valdatra.util.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;

public class EntityTagsTest extends WebTestCase {

	public void testDisplayTagFilters() throws Exception {
		String page = get("/display.jsp");
		Date when = new Date(1600000000000L);
		// Same fixed instant and same default-locale formats as the server, so these expectations
		// match under any locale.
		assertTrue(page, page.indexOf("date=[" + DateFormat.getDateInstance(DateFormat.LONG).format(when) + "]") > -1);
		assertTrue(page, page.indexOf("time=[" + DateFormat.getTimeInstance(DateFormat.SHORT).format(when) + "]") > -1);
		// Only the date part is checked, with no closing bracket, so the time part of datetime is
		// left open.
		assertTrue(page, page.indexOf("datetime=[" + DateFormat.getDateInstance(DateFormat.MEDIUM).format(when)) > -1);
		NumberFormat currency = NumberFormat.getCurrencyInstance();
		// The expected currency text keeps at most one fraction digit.
		currency.setMaximumFractionDigits(1);
		assertTrue(page, page.indexOf("currency=[" + currency.format(1234.5) + "]") > -1);
		assertTrue(page, page.indexOf("percentage=[" + NumberFormat.getPercentInstance().format(0.25) + "]") > -1);
		assertTrue(page, page.indexOf("boolean=[On|No]") > -1);
		assertTrue(page, page.indexOf("null=[n/a]") > -1);
		assertTrue(page, page.indexOf("sides=[(Lamp)]") > -1);
		assertTrue(page, page.indexOf("body=[Hello Lamp]") > -1);
		// A bad filter argument shows as inline error text on the page rather than failing the
		// request.
		assertTrue(page, page.indexOf("invalid=[<font color=red>[Error (row.price): javax.servlet.jsp.JspTagException: Invalid arguments (filterDateFormat='long')") > -1);
	}

	private Item item() throws Exception {
		// Deleting then inserting resets item 5 to the same title, quantity, colors and active
		// flag before each test; colors are stored between tildes.
		new Database().executeUpdate("delete from test_item where item_id = 5");
		new Database().executeUpdate("insert into test_item (item_id, title, qty, colors, active) values (5, 'Lamp', 2, '~red~blue~', 1)");
		return new Item(new Long(5));
	}

	public void testEditTagRendersAndSavesPostedForm() throws Exception {
		item();
		String page = get("/edit.jsp?key=5");
		assertTrue(page, page.indexOf("title=[<input type=\"text\" name=\"root.item.title\" size=\"30\" MaxLength=\"50\" value=\"Lamp\"") > -1);
		assertTrue(page, page.indexOf("qty=[<input type=\"text\" name=\"root.item.qty\" size=\"4\"") > -1);
		assertTrue(page, page.indexOf("price=[<textarea name=\"root.item.price\" rows=\"3\" cols=\"20\"") > -1);
		assertTrue(page, page.indexOf("<select name=\"root.item.colors\" multiple>") > -1);
		assertTrue(page, page.indexOf("<option value=\"red\" selected>Red</option>") > -1);
		assertTrue(page, page.indexOf("<option value=\"green\">Green</option>") > -1);
		assertTrue(page, page.indexOf("active=[<input type=\"checkbox\" name=\"root.item.active\" value=\"1\" checked/>]") > -1);
		assertTrue(page, page.indexOf("document=[<input type=\"file\" name=\"root.item.document\"/>]") > -1);
		// The same property rendered a second time keeps the same field name.
		assertTrue(page, page.indexOf("again=[<input type=\"text\" name=\"root.item.title\" size=\"30\"") > -1);

		// colors posted twice is saved as "red~green", and active, left out of the post as an
		// unchecked box would be, is saved as FALSE.
		assertEquals("errors=[]", post("/edit.jsp?key=5", "root.item.title=Desk+lamp&root.item.qty=7&root.item.price=3.25"
				+ "&root.item.colors=red&root.item.colors=green").trim());
		Item saved = new Item(new Long(5));
		assertEquals("Desk lamp", saved.getTitle());
		assertEquals(new Integer(7), saved.getQty());
		assertEquals("red~green", saved.getColors());
		assertEquals(Boolean.FALSE, saved.getActive());

		// A blank title fails with the page's message and a non-numeric qty with the validator's;
		// the title check below shows neither post changed the row.
		assertEquals("errors=[[Title please]]", post("/edit.jsp?key=5", "root.item.title=&root.item.qty=1").trim());
		assertEquals("errors=[You must enter a valid value for: qty]", post("/edit.jsp?key=5", "root.item.title=x&root.item.qty=many").trim());
		assertEquals("Desk lamp", new Item(new Long(5)).getTitle());
		// With id=item2, a post with a title but no colors fails on colors.
		assertEquals("errors=[[Pick a color]]", post("/edit.jsp?key=5&id=item2", "root.item.title=x").trim());
	}

	public void testDatesPostedThroughEditAndSearchTags() throws Exception {
		item();
		get("/edit.jsp?key=5");
		// The date is posted as 12/23/02 with escaped slashes; a date-only value is stored at
		// 23:59:00 of that day.
		assertEquals("errors=[]", post("/edit.jsp?key=5", "root.item.title=Lamp&root.item.dateCreated=12%2F23%2F02").trim());
		assertEquals("2002-12-23 23:59:00", Database.getRecords("main", "select date_format(date_created, '%Y-%m-%d %H:%i:%s') from test_item where item_id = 5", null)[0][0]);
		new Database().executeUpdate("delete from test_item where item_id in (6, 7)");
		new Database().executeUpdate("insert into test_item (item_id, title, date_created) values (6, 'Lamp shade', '2002-12-24'), (7, 'Chair', '2002-12-23 12:00')");
		get("/search.jsp");
		// Of rows 5, 6 and 7, only 5 and 7 fall on the searched day, so found=2; the empty colors
		// parameter adds no condition.
		assertEquals("errors=[] found=2 summary=Displaying 1 - 2 of 2", post("/search.jsp", "root.item.colors=&root.item.dateCreated=12%2F23%2F02").trim());
	}

	public void testEditTagSavesMultipartUpload() throws Exception {
		item();
		File upload = new File("target/upload").getAbsoluteFile();
		upload.mkdirs();
		// The upload directory is set before the post, and the file lands there under its posted
		// name.
		Config.setProperty("filesystem.upload", upload.getPath());
		get("/edit.jsp?key=5");
		// The body is built by hand: each part opens with --boundary, its headers and a blank line
		// before the value, and the last boundary ends with --.
		String boundary = "----b0undary";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		String[][] fields = { { "root.item.title", "Uploaded" }, { "root.item.qty", "3" }, { "root.item.active", "1" } };
		for (int i = 0; i < fields.length; i++)
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i][0] + "\"\r\n\r\n" + fields[i][1] + "\r\n").getBytes());
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"root.item.document\"; filename=\"notes.txt\"\r\n"
				+ "Content-Type: text/plain\r\n\r\nsome notes\r\n--" + boundary + "--\r\n").getBytes());
		assertEquals("errors=[]", send("/edit.jsp?key=5", "multipart/form-data; boundary=" + boundary, body.toByteArray()).trim());
		Item saved = new Item(new Long(5));
		assertEquals("Uploaded", saved.getTitle());
		assertEquals("notes.txt", saved.getDocument());
		// active=1 in the multipart post gives TRUE.
		assertEquals(Boolean.TRUE, saved.getActive());
		assertTrue(new File(upload, "notes.txt").exists());
	}

	public void testSearchTagBuildsSearchFromPostedForm() throws Exception {
		item();
		new Database().executeUpdate("delete from test_item where item_id in (6, 7)");
		new Database().executeUpdate("insert into test_item (item_id, title, qty, colors) values (6, 'Lamp shade', 1, '~green~'), (7, 'Chair', 3, '~red~')");
		String page = get("/search.jsp");
		assertTrue(page, page.indexOf("title=[<input type=\"text\" name=\"root.item.title\"") > -1);
		assertTrue(page, page.indexOf("<select name=\"root.item.colors\" multiple>") > -1);
		// Lamp%25 decodes to Lamp%, matching items 5 and 6 but not Chair; colors=red then keeps
		// only item 5, whose colors hold red.
		assertEquals("errors=[] found=1 summary=Displaying 1 - 1 of 1", post("/search.jsp", "root.item.title=Lamp%25&root.item.colors=red").trim());
		// With colors empty, both lamps match.
		assertEquals("errors=[] found=2 summary=Displaying 1 - 2 of 2", post("/search.jsp", "root.item.title=Lamp%25&root.item.colors=").trim());
	}
}
