/*
 * Seeds 25 items and runs SearchInfo queries built from different criteria kinds, checking the
 * returned qty lists. It then stores paged results in a faked session and checks page lookup, the
 * summary, nested-search strings, pager HTML and sort and filter links. setUp rebuilds the same
 * data before each test.
 */
package com.valdatra.search;

import com.valdatra.Fakes;
import com.valdatra.database.Database;
import com.valdatra.entity.Item;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import junit.framework.TestCase;

public class SearchTest extends TestCase {

	protected void setUp() throws Exception {
		Database db = new Database();
		db.executeUpdate("delete from test_item");
		db.executeUpdate("delete from test_item_tag");
		for (int i = 1; i <= 25; i++) {
			Item item = new Item();
			item.setTitle("Item " + i);
			item.setQty(new Integer(i));
			// Even qtys get the colors red and blue, odd ones green.
			item.setColors(i % 2 == 0 ? "~red~blue~" : "~green~");
			// Item i is dated i days after a fixed base instant, so the date bounds below select
			// by qty.
			item.setDateCreated(new Date(1000000000000L + i * 86400000L));
			Vector tags = new Vector();
			// Multiples of 3 are tagged "three" and all others "other".
			tags.add(i % 3 == 0 ? "three" : "other");
			item.setTags(tags);
			item.save();
		}
	}

	/**
	 * Sets table, field and value and returns the same object, so callers can cast it to the
	 * concrete criteria type.
	 */
	private SearchCriteria criteria(SearchCriteria criteria, String table, String field, Object value) {
		criteria.setTable(table);
		criteria.setField(field);
		criteria.setValue(value);
		return criteria;
	}

	private Vector qtys(Vector items) throws Exception {
		Vector qtys = new Vector();
		for (int i = 0; i < items.size(); i++)
			qtys.add(((Item) items.elementAt(i)).getQty());
		return qtys;
	}

	public void testCriteriaKindsAndOrder() throws Exception {
		SearchInfo info = new SearchInfo();
		// Trace: the title "Item 1%" keeps 1 and 10–19, and the dates from day 12 to 19 narrow
		// that to 12–19. Red keeps the even ones, 12, 14, 16 and 18, and "other" drops 12 and 18.
		// Descending order gives [16, 14].
		info.addSearchCriteria(criteria(new SearchCriteriaLike(), "test_item", "title", "Item 1%"));
		info.addSearchCriteria(criteria(new SearchCriteriaDateFrom(), "test_item", "date_created", new Date(1000000000000L + 12 * 86400000L)));
		info.addSearchCriteria(criteria(new SearchCriteriaDateTo(), "test_item", "date_created", new Date(1000000000000L + 19 * 86400000L)));
		SearchCriteriaMultipleOr colors = (SearchCriteriaMultipleOr) criteria(new SearchCriteriaMultipleOr(), "test_item", "colors", null);
		colors.setIsPropertyMultiValue(true);
		// "yellow" matches no item, so only red counts in this OR over the multi-value colors.
		colors.setValues(new Vector(java.util.Arrays.asList(new String[] { "red", "yellow" })));
		info.addSearchCriteria(colors);
		// The join ties test_item.item_id to test_item_tag.item_id so the tag criterion can apply
		// to items.
		SearchCriteriaJoinTables join = new SearchCriteriaJoinTables();
		join.setTable("test_item_tag");
		join.setTable1("test_item", "item_id");
		join.setTable2("test_item_tag", "item_id");
		info.addSearchCriteria(join);
		info.addSearchCriteria(criteria(new SearchCriteriaExact(), "test_item_tag", "tag", "other"));
		SearchOrderBy order = new SearchOrderBy();
		order.setTable("test_item");
		order.setField("qty");
		order.setOrderType(SearchOrderBy.SEARCH_ORDER_TYPE_DESC);
		info.addSearchOrderBy(order);

		assertEquals("[16, 14]", qtys(new Item().findBySearchInfo(info)).toString());
	}

	public void testOrCriteriaAndInList() throws Exception {
		SearchInfo info = new SearchInfo();
		SearchCriteriaIn in = (SearchCriteriaIn) criteria(new SearchCriteriaIn(), "test_item", "qty", null);
		in.setValues(new Vector(java.util.Arrays.asList(new Integer[] { new Integer(3), new Integer(5) })));
		info.addSearchCriteria(in);
		// Under the OR join, the title pattern lets in item 25. Although 3 is in the IN list, it
		// does not appear, and the result is [5, 25] in ascending qty.
		SearchCriteria keywords = criteria(new SearchCriteriaKeywords(), "test_item", "title", "%25");
		keywords.setJoinType(SearchCriteria.JOIN_TYPE_OR);
		info.addSearchCriteria(keywords);
		SearchCriteriaMultipleAnd and = (SearchCriteriaMultipleAnd) criteria(new SearchCriteriaMultipleAnd(), "test_item", "qty", null);
		and.setValues(new Vector(java.util.Arrays.asList(new Integer[] { new Integer(5) })));
		info.addSearchCriteria(and);
		SearchOrderBy order = new SearchOrderBy();
		order.setField("qty");
		info.addSearchOrderBy(order);

		assertEquals("[5, 25]", qtys(new Item().findBySearchInfo(info)).toString());
	}

	public void testPagingSessionBarsAndLinks() throws Exception {
		SearchResults results = new SearchResults();
		results.setObjects(new Item().findAll());
		results.setSearchResultsPage("/results.do");
		results.setSearchPage("/search.do");
		HttpSession session = Fakes.session();
		results.addInstanceToSession(session);
		// Page 2 holds qtys 11–20, so a page has 10 results, and 25 results round up to 3 pages.
		assertEquals(3, results.getTotalSearchResultPages());

		Hashtable parameters = new Hashtable();
		parameters.put("search_id", results.getSearchId().toString());
		parameters.put("current_page", "2");
		SearchResults found = SearchResults.getInstance(Fakes.request(session, parameters), session);
		assertSame(results, found);
		assertEquals("[11, 12, 13, 14, 15, 16, 17, 18, 19, 20]", qtys(found.getCurrentPageObjects()).toString());
		assertEquals("Displaying 11 - 20 of 25", found.getSearchResultsSummary());
		assertNull(SearchResults.getInstance(Fakes.request(session, new Hashtable()), session));

		SearchResults nested = new SearchResults();
		nested.setParentSearchId(results.getSearchId());
		nested.setParentCurrentPage(new Integer(2));
		nested.addRequestValue("q", "lamp");
		// Each request value becomes a hidden input, and the parent string ends with the parent's
		// search id and page.
		assertEquals("<input type=hidden name=\"q\" value=\"lamp\">", nested.getRequestValuesHidden());
		assertTrue(nested.getParentGetString(), nested.getParentGetString().endsWith("search_id=1&current_page=2"));

		String bar = found.getSearchResultsBar();
		// The bar links Previous to page 1, shows page 2 as plain text and links Next to page 3.
		assertTrue(bar, bar.startsWith("<li class=\"pager-previous\"><a href='/results.do?search_id=1&current_page=1'>Previous</a></li>"));
		assertTrue(bar, bar.indexOf("<li class=\"pager-currentpage\">2</li>") > -1);
		assertTrue(bar, bar.endsWith("<a href='/results.do?search_id=1&current_page=3'>Next</a></li>"));
		found.useSeoFriendlySearchBar(true);
		assertTrue(found.getSearchResultsBar().indexOf("<a href='/results.do/3?search_id=1'>Next</a>") > -1);
		found.useSeoFriendlySearchBarNoParams(true);
		assertTrue(found.getSearchResultsBar().indexOf("<a href='/results.do/1'>Previous</a>") > -1);

		Hashtable sortParameters = new Hashtable();
		// With empty request parameters, the defaults are used: sort "title, qty" and filter red.
		found.setSortInfo(new String[][] { { "qty", "Quantity" }, { "title", "Title" } }, Fakes.request(session, sortParameters), new String[] { "title", "qty" });
		found.setFilter1Info(new String[][] { { "", "All" }, { "red", "Red" } }, Fakes.request(session, sortParameters), new String[] { "red" });
		assertEquals("title, qty", found.getSortOrder());
		// Each link carries both the current filter and the current sort, and the active choice is
		// bold.
		assertEquals("<a href=\"/search.do?&filter1=red&sort1=title\" style=\"font-weight: bold;\">Red</a>", found.getFilter1Links());
		assertEquals("<a href=\"/search.do?&filter1=red&sort1=qty\">Quantity</a> | <a href=\"/search.do?&filter1=red&sort1=title\" style=\"font-weight: bold;\">Title</a>", found.getSortLinks());
		assertEquals(2, found.getSort2Options().size());
	}
}
