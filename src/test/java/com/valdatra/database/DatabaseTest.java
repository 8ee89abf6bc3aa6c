/*
 * Exercises Database against test_item, test_log and sequence_table: Hashtable-driven inserts and
 * updates with typed null markers, a Lobbable value written after its insert, delayed inserts,
 * error messages for bad SQL and calls, sequence numbers with batch preloading, slow-query logging
 * with query metrics, and the multi-value string format. Each test opens its own Database, and
 * tests that use fixed keys delete those rows first so reruns start clean.
 */
package com.valdatra.database;

import com.valdatra.util.Config;

import java.io.StringWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.Hashtable;

import junit.framework.TestCase;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;

public class DatabaseTest extends TestCase {

	public void testUpdatesBindValuesAndNullMarkers() throws Exception {
		Database db = new Database();
		// Removes ids 1 and 2 left by earlier runs, so the inserts with fixed keys below do not
		// clash.
		db.executeUpdate("delete from test_item where item_id in (1, 2)");
		Hashtable record = new Hashtable();
		record.put("item_id", new Long(1));
		record.put("title", "First");
		// The Null* markers bind SQL NULL of a given type; rows[0][2] and rows[0][3] read them
		// back as Java null.
		record.put("qty", new NullInteger());
		record.put("price", new NullBigDecimal());
		record.put("date_created", new NullDate());
		assertEquals(1, db.insert("test_item", record));
		record.put("item_id", new Long(2));
		record.put("qty", new Integer(7));
		record.put("date_created", new Date(86400000L * 365 * 30));
		// The same Hashtable is reused, so row 2 keeps title "First" and the null price; only the
		// key, qty and date change.
		db.insert("test_item", record);

		Hashtable changes = new Hashtable();
		changes.put("title", "Second");
		// The update changes title, sets colors to NULL through NullObject and binds 2 for the ?
		// in the where clause; exactly one row must be affected.
		changes.put("colors", new NullObject());
		assertEquals(1, db.update("test_item", changes, "item_id = ?", new Object[] { new Long(2) }));

		// getRecords takes a pool name, SQL and bind values and returns one Object[] per row,
		// ordered here by item_id.
		Object[][] rows = Database.getRecords("main", "select item_id, title, qty, date_created from test_item where item_id in (?, ?) order by item_id",
				new Object[] { new Long(1), new Long(2) });
		assertEquals(2, rows.length);
		assertEquals("First", rows[0][1]);
		assertNull(rows[0][2]);
		assertNull(rows[0][3]);
		assertEquals("Second", rows[1][1]);
		assertEquals(new Integer(7), rows[1][2]);
		assertEquals(86400000L * 365 * 30, ((Date) rows[1][3]).getTime());
		// Both rows have item_id below 3, so the count is 2.
		assertEquals(new Integer(2), db.getInteger("select count(*) from test_item where item_id < ?", new Object[] { new Long(3) }));

		ResultSet rs = db.executeQuery("select title from test_item where qty = ?", new Object[] { new Integer(7) });
		assertTrue(rs.next());
		assertEquals("Second", rs.getString(1));
		db.close();
	}

	public void testLobbableValueIsWrittenAfterTheUpdate() throws Exception {
		Database db = new Database();
		db.executeUpdate("delete from test_item where item_id = 3");
		Hashtable record = new Hashtable();
		record.put("item_id", new Long(3));
		// bind stores the placeholder "pending" in the insert. The final title "large text" shows
		// that lob ran after the insert, because its update can only find the row once the row
		// exists.
		record.put("title", new Lobbable() {
			public boolean bind(PreparedStatement statement, int index) throws Exception {
				statement.setString(index, "pending");
				return true;
			}
			public boolean lob(Database database) throws Exception {
				PreparedStatement statement = database.getConnection().prepareStatement("update test_item set title = ? where title = 'pending'");
				statement.setString(1, "large text");
				statement.executeUpdate();
				statement.close();
				return true;
			}
		});
		db.insert("test_item", record);
		assertEquals("large text", Database.getRecords("main", "select title from test_item where item_id = 3", null)[0][0]);
	}

	public void testDelayedInsertAndBadSql() throws Exception {
		Database db = new Database();
		Hashtable record = new Hashtable();
		record.put("message", "delayed");
		assertEquals(1, db.delayedInsert("test_log", record));
		try {
			db.executeUpdate("insert into no_such_table (a) values (?)", new Object[] { "x" });
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().indexOf("no_such_table") > -1);
		}
		try {
			db.executeCall("{call no_such_procedure()}");
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().indexOf("no_such_procedure") > -1);
		} finally {
			db.close();
		}
	}

	public void testSequenceNumbers() throws Exception {
		Database db = new Database();
		// Appending the current time gives a fresh sequence on each run; a new sequence starts at
		// 1001.
		String name = "test.seq" + System.currentTimeMillis();
		assertEquals(1001, db.getSequenceNumber(name));
		assertEquals(1002, db.getSequenceNumber(name));
		// After a batch of 3, callers still get 1003, 1004 and 1005 one at a time. The stored
		// value is 1005 once they are used, and numbering then continues at 1006.
		db.batchLoadSequenceNumbers(name, 3);
		assertEquals(1003, db.getSequenceNumber(name));
		assertEquals(1004, db.getSequenceNumber(name));
		assertEquals(1005, db.getSequenceNumber(name));
		assertEquals(new Integer(1005), db.getInteger("select sequence_value from sequence_table where sequence_name = ?", new Object[] { name }));
		assertEquals(1006, db.getSequenceNumber(name));
		assertEquals(1007, db.getSequenceNumber(name));
	}

	public void testSlowQueryLogAndMetrics() throws Exception {
		StringWriter log = new StringWriter();
		Logger logger = Logger.getLogger(Database.class);
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		logger.addAppender(appender);
		logger.setLevel(Level.INFO);
		// Config is initialised before the two overrides below are set.
		Config.getInstance();
		// A threshold of -1 makes every query count as long, so each one is logged at INFO; "1"
		// turns on metric tracking.
		Config.setProperty("database.logQueriesLongerThan", "-1");
		Config.setProperty("database.trackQueryMetrics", "1");
		try {
			Database db = new Database();
			db.executeQuery("SELECT count(*) FROM test_item WHERE item_id > ?", new Object[] { new Long(0) });
			// The two queries differ in keyword case and bind value, yet one metric keyed by the
			// lowercase SQL counts both. The log line keeps the original case and reports the bind
			// parameters.
			db.executeQuery("select count(*) from test_item where item_id > ?", new Object[] { new Long(5) });
			db.close();
			QueryMetric metric = (QueryMetric) Database.getDatabaseQueryMetrics("main").get("select count(*) from test_item where item_id > ?");
			assertEquals(2, metric.getTotalQueries());
			assertTrue(log.toString().indexOf("Query (main): SELECT count(*) FROM test_item WHERE item_id > ? using bind_params(0)") > -1);
		} finally {
			// The settings are restored and the appender detached in finally, so other tests keep
			// their normal logging.
			Config.setProperty("database.logQueriesLongerThan", "");
			Config.setProperty("database.trackQueryMetrics", "0");
			logger.removeAppender(appender);
		}
	}

	public void testMultiValueStrings() {
		// "~a~~b~" splits into the two values a and b. Joining writes a leading "~" and a "~"
		// after each value, giving "~a~b~", and a null Vector gives "~~".
		java.util.Vector values = Database.getVectorFromMVString("~a~~b~");
		assertEquals(2, values.size());
		assertEquals("~a~b~", Database.getMVStringFromVector(values));
		assertEquals("~~", Database.getMVStringFromVector(null));
	}
}
