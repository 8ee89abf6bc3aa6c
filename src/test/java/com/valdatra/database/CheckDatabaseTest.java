/*
 * Adds a second pool named offline that points at a port where no server listens, then captures
 * System.out while CheckDatabase.main runs. The output must report the default pool, print a
 * Success line for main and a Failed line for offline with its URL and user, and show the password
 * only as asterisks.
 */
package com.valdatra.database;

import com.valdatra.util.Config;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import junit.framework.TestCase;

public class CheckDatabaseTest extends TestCase {

	public void testReportsEachPool() throws Exception {
		String pools = Config.getProperty("database.pools");
		Config.setProperty("database.pools", "main,offline");
		Config.setProperty("database.pool.offline.driver", "com.mysql.jdbc.Driver");
		Config.setProperty("database.pool.offline.url", "jdbc:mysql://127.0.0.1:1/valdatra");
		Config.setProperty("database.pool.offline.user", "nobody");
		Config.setProperty("database.pool.offline.password", "secret");
		// Clearing m_loadedDrivers before loadDrivers makes the drivers load again with the
		// two-pool list configured above.
		Database.m_loadedDrivers = false;
		new Database().loadDrivers();
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer));
		try {
			CheckDatabase.main(new String[0]);
		} finally {
			System.setOut(out);
			Config.setProperty("database.pools", pools);
		}
		String printed = buffer.toString();
		assertTrue(printed, printed.indexOf("Default database pool: main") > -1);
		assertTrue(printed, printed.indexOf("Checking main: Success (jdbc:mysql://localhost:3306/valdatra") > -1);
		assertTrue(printed, printed.indexOf("Checking offline: Failed (jdbc:mysql://127.0.0.1:1/valdatra using nobody/****") > -1);
		// The configured password string must not appear anywhere in the captured output.
		assertTrue(printed.indexOf("secret") < 0);
	}
}
