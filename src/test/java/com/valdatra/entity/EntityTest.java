/*
 * Round-trips Item entities through the database: save, load by key, partial reload, update,
 * delete and cascade of the tag link rows. It also checks the finders, the missing-row error code,
 * key handling when an insert fails and key discovery with autoincrement sequences. setUp empties
 * both tables, so counts start from zero in every test.
 */
package com.valdatra.entity;

import com.valdatra.database.Database;
import com.valdatra.util.Config;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Vector;

import junit.framework.TestCase;

public class EntityTest extends TestCase {

	protected void setUp() throws Exception {
		Database db = new Database();
		db.executeUpdate("delete from test_item");
		db.executeUpdate("delete from test_item_tag");
	}

	/**
	 * Saves an item with the three tags red, blue and green in that order; save assigns the key.
	 */
	private Item newItem(String title, int qty) throws Exception {
		Item item = new Item();
		item.setTitle(title);
		item.setQty(new Integer(qty));
		item.setPrice(new BigDecimal("9.50"));
		item.setDateCreated(new Date());
		Vector tags = new Vector();
		tags.add("red");
		tags.add("blue");
		tags.add("green");
		item.setTags(tags);
		item.save();
		return item;
	}

	public void testSaveLoadUpdateAndDelete() throws Exception {
		Item item = newItem("Lamp", 3);
		assertNotNull(item.getPK());

		Item loaded = new Item(item.getPK());
		assertEquals("Lamp", loaded.getTitle());
		assertEquals(new BigDecimal("9.50"), loaded.getPrice());
		assertEquals(3, loaded.getTags().size());
		// Tags load back in the order they were saved, so element 1 is "blue".
		assertEquals("blue", loaded.getTags().elementAt(1));
		assertEquals("3", loaded.getPropertyAsString("qty"));
		// A NULL colors column renders as an empty string.
		assertEquals("", loaded.getPropertyAsString("colors"));
		assertTrue(new Item(item.getPK()).getPropertyAsString("date_created").length() > 0);

		loaded.setTitle("Desk lamp");
		Vector tags = new Vector();
		tags.add("white");
		// Setting a new tag Vector replaces the saved links: after save only "white" remains.
		loaded.setTags(tags);
		loaded.save();
		Item reloaded = new Item(item.getPK());
		// loadInfo reads just Title and Qty.
		reloaded.loadInfo(new String[] { "Title", "Qty" });
		assertEquals("Desk lamp", reloaded.getTitle());
		assertEquals(new Integer(3), reloaded.getQty());
		assertEquals(1, reloaded.getTags().size());

		reloaded.delete();
		// Deleting the item also removes its rows in test_item_tag.
		assertEquals(new Long(0), new Item().getRecordCount());
		assertEquals(new Integer(0), new Database().getInteger("select count(*) from test_item_tag", null));
	}

	public void testFinders() throws Exception {
		Item a = newItem("a", 1);
		Item b = newItem("b", 2);
		Item c = newItem("c", 3);
		Vector keys = new Vector();
		keys.add(c.getPK());
		keys.add(new Long(999999));
		keys.add(a.getPK());
		// getEntities returns entities in the order of the keys given and skips keys with no row:
		// 999999 is dropped, leaving c then a.
		Vector found = Entity.getEntities(new Item(), keys);
		assertEquals(2, found.size());
		assertEquals("c", ((Item) found.elementAt(0)).getTitle());
		assertEquals("a", ((Item) found.elementAt(1)).getTitle());

		assertEquals(3, new Item().findAll().size());
		// With qty > 1 in descending order, b and c match and c comes first.
		Vector big = new Item().findBySQL("select * from test_item where qty > ? order by qty desc", new Object[] { new Integer(1) });
		assertEquals(2, big.size());
		assertEquals(c, big.elementAt(0));
		assertEquals(b, new Item().findOneBySQL("select * from test_item where title = ?", new Object[] { "b" }));
		assertNull(new Item().findOneBySQL("select * from test_item where title = ?", new Object[] { "z" }));
		assertEquals(new Long(3), new Item().getRecordCount());
	}

	public void testMissingRowIsReported() throws Exception {
		// Loading a key with no row does not throw. Properties stay null and the entity records
		// ERROR_RECORD_NOT_FOUND.
		Item missing = new Item(new Long(424242));
		assertNull(missing.getTitle());
		assertEquals(Entity.ERROR_RECORD_NOT_FOUND, missing.getLastErrorCode());
	}

	public void testFailedInsertClearsKeyAndAutoincrementLearnsKey() throws Exception {
		Item item = new Item();
		// Writes go to test_missing, a table that does not exist, so save throws; the key assigned
		// for the insert must be cleared again.
		item.overrideDbTableNameForWrite("test_missing");
		item.setTitle("nowhere");
		try {
			item.save();
			fail();
		} catch (Exception e) {
			assertNull(item.getPK());
		}

		// With the autoincrement sequence type the key comes from the database. The second save
		// then updates that row, so no "auto" row remains, and the tag link uses the learned key.
		Config.setProperty("database.sequenceType", "autoincrement");
		Item log = new Item();
		try {
			log.overrideDbTableName("test_log");
			log.setTypeString("Message", "auto");
			Vector tags = new Vector();
			tags.add("logged");
			log.setTags(tags);
			log.save();
			assertNotNull(log.getPK());
			log.setTypeString("Message", "auto again");
			log.save();
		} finally {
			// Restores the mysql sequence type even if the save fails, so later tests get keys the
			// usual way.
			Config.setProperty("database.sequenceType", "mysql");
		}
		Database db = new Database();
		assertEquals(new Integer(1), db.getInteger("select count(*) from test_log where item_id = ? and message = ?", new Object[] { log.getPK(), "auto again" }));
		assertEquals(new Integer(0), db.getInteger("select count(*) from test_log where message = ?", new Object[] { "auto" }));
		assertEquals(new Integer(1), db.getInteger("select count(*) from test_item_tag where item_id = ? and tag = ?", new Object[] { log.getPK(), "logged" }));
	}
}
