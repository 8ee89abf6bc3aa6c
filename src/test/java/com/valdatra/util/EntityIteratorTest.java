/*
 * Inserts eight rows with gapped keys and collects what EntityIterator yields over item_id with
 * arguments 3 and 2.
 */
package com.valdatra.util;

import com.valdatra.database.Database;
import com.valdatra.entity.Item;

import java.util.Vector;

import junit.framework.TestCase;

public class EntityIteratorTest extends TestCase {

	public void testIteratesAllRowsInKeyBatches() throws Exception {
		Database db = new Database();
		db.executeUpdate("delete from test_item");
		long[] keys = { 1, 2, 5, 9, 10, 11, 30, 31 };
		for (int i = 0; i < keys.length; i++)
			db.executeUpdate("insert into test_item (item_id, title) values (?, ?)", new Object[] { new Long(keys[i]), "t" + keys[i] });

		Vector seen = new Vector();
		for (Item item : new EntityIterator<Item>(new Item(), "item_id", 3, 2))
			seen.add(item.getPK());
		// Key 1 is expected to be absent, with the rest in ascending order across batches.
		assertEquals("[2, 5, 9, 10, 11, 30, 31]", seen.toString());
	}
}
