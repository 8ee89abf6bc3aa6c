/*
 * Archives test_item rows from the main database into the archive database, by primary key or by
 * date, then counts rows on both sides. Settings go in as system properties. Static fields of
 * BatchJobArchive select the mode and the date limit, so each test sets them before main and the
 * date test clears them afterwards.
 */
package com.valdatra.util;

import com.valdatra.database.Database;

import java.sql.ResultSet;
import java.util.Date;
import java.util.Vector;

import junit.framework.TestCase;

public class BatchJobArchiveTest extends TestCase {

	static {
		System.setProperty("ENTITY", "com.valdatra.entity.Item");
		System.setProperty("ORIGINAL_DB", "main");
		System.setProperty("ARCHIVE_DB", "archive");
		System.setProperty("BATCH_SIZE", "4");
		System.setProperty("SLEEP_BETWEEN_BATCHES", "0");
		System.setProperty("TABLE_SIZE", "3");
		System.setProperty("MIN_DIGIT_SIZE", "3");
		System.setProperty("MAX_MERGED_TABLES", "2");
	}

	protected void setUp() throws Exception {
		// Table names are read in full and the connection is closed before any drop; each drop
		// then uses a fresh connection.
		Database archive = new Database("archive");
		ResultSet rs = archive.executeQuery("show tables");
		Vector tables = new Vector();
		while (rs.next())
			tables.add(rs.getString(1));
		archive.close();
		for (int i = 0; i < tables.size(); i++)
			new Database("archive").executeUpdate("drop table " + tables.elementAt(i));
		// m_dbTables is static, so it is cleared to keep state from one test out of the next.
		BatchJobArchive.m_dbTables.clear();
		new Database().executeUpdate("delete from test_item");
	}

	private void insert(long pk, Date created) throws Exception {
		new Database().executeUpdate("insert into test_item (item_id, title, date_created) values (?, ?, ?)",
				new Object[] { new Long(pk), "t" + pk, created });
	}

	private int count(String db, String table) throws Exception {
		return new Database(db).getInteger("select count(*) from " + table, null).intValue();
	}

	public void testArchivesByPrimaryKey() throws Exception {
		for (long pk = 1; pk <= 7; pk++)
			insert(pk, new Date());
		BatchJobArchive.m_archiveType = "pk";
		BatchJobArchive.main(new String[0]);

		// With TABLE_SIZE 3, the counts 2, 3 and 2 fit keys 1–2, 3–5 and 6–7; _test_item is
		// expected to hold all seven rows.
		assertEquals(0, count("main", "test_item"));
		assertEquals(2, count("archive", "_test_item_001"));
		assertEquals(3, count("archive", "_test_item_002"));
		assertEquals(2, count("archive", "_test_item_003"));
		assertEquals(0, count("archive", "_test_item_current"));
		assertEquals(7, count("archive", "_test_item"));
		assertEquals(2, count("archive", "test_item"));
	}

	public void testArchivesByDateAndKeepsRecentRows() throws Exception {
		// Two fixed past timestamps, older than the 30 days kept, plus one current row that must
		// stay in main.
		insert(1, new Date(1560000000000L));
		insert(2, new Date(1590000000000L));
		insert(3, new Date());
		BatchJobArchive.m_archiveType = "date";
		BatchJobArchive.m_daysToKeepData = new Integer(30);
		System.setProperty("TABLE_DATE_FORMAT", "yyyy");
		try {
			BatchJobArchive.main(new String[0]);
		} finally {
			BatchJobArchive.m_daysToKeepData = null;
			BatchJobArchive.m_deleteDataBeforeDate = null;
		}

		assertEquals(1, count("main", "test_item"));
		assertEquals(1, count("archive", "_test_item_2019"));
		assertEquals(1, count("archive", "_test_item_2020"));
		assertEquals(3, count("archive", "_test_item"));
	}
}
