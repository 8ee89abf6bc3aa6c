/*
 * Fills test_item and test_item_tag with known rows, then runs ExportDatabase.main twice,
 * configured through system properties for pool, tables, output directory and date formats. The
 * first run writes one .sql file per table and the second writes a single export.sql; both are
 * compared with the expected insert statements.
 */
package com.valdatra.database;

import com.valdatra.util.Util;

import java.io.File;

import junit.framework.TestCase;

public class ExportDatabaseTest extends TestCase {

	public void testExportsInsertsPerTableAndIntoOneFile() throws Exception {
		Database db = new Database();
		db.executeUpdate("delete from test_item");
		db.executeUpdate("delete from test_item_tag");
		// The doubled quote in O'Neil has to come out doubled again. The key 5000000000 on the
		// next line exceeds the int range, so long keys must export intact.
		db.executeUpdate("insert into test_item (item_id, title, price, qty, date_created, active) values (1, 'O''Neil', 2.50, 4, '2020-01-02 03:04:05', 1)");
		db.executeUpdate("insert into test_item (item_id, title) values (5000000000, 'Plain')");
		db.executeUpdate("insert into test_item_tag (item_id, tag, sequence_order) values (1, 'red', 1)");
		File dir = new File("target/export");
		dir.mkdirs();
		System.setProperty("exportDatabase", "main");
		System.setProperty("exportTables", "test_item,test_item_tag");
		System.setProperty("outputDir", dir.getPath());
		System.setProperty("dateFormat", "yyyy-MM-dd");
		System.setProperty("dateTimeFormat", "yyyy-MM-dd HH:mm:ss");
		System.setProperty("timeFormat", "HH:mm:ss");

		// m_outputToOneFile chooses between one file per table (FALSE) and a single export.sql
		// (TRUE).
		ExportDatabase.m_outputToOneFile = Boolean.FALSE;
		ExportDatabase.main(new String[0]);
		// Only non-null columns are listed, so the second row has two. 2.50 exports as 2.5 and
		// active as the quoted '1'; two spaces precede values, and each table's block ends with a
		// blank line.
		assertEquals("insert into test_item (item_id, title, price, qty, date_created, active)  values (1, 'O''Neil', 2.5, 4, '2020-01-02 03:04:05', '1');\n"
				+ "insert into test_item (item_id, title)  values (5000000000, 'Plain');\n\n",
				Util.readFileIntoString(new File(dir, "test_item.sql")));
		String tags = "insert into test_item_tag (item_id, tag, sequence_order)  values (1, 'red', 1);\n\n";
		assertEquals(tags, Util.readFileIntoString(new File(dir, "test_item_tag.sql")));

		ExportDatabase.m_outputToOneFile = Boolean.TRUE;
		ExportDatabase.main(new String[0]);
		String all = Util.readFileIntoString(new File(dir, "export.sql"));
		// The combined file holds the tables in the order given by exportTables, so
		// test_item_tag's block comes last, right after test_item's.
		assertTrue(all.endsWith("'Plain');\n\n" + tags));
	}
}
