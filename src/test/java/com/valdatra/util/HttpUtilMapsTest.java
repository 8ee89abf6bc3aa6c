/*
 * Starts MapsStub and checks HttpUtil's geocoding and address clean-up against it, including
 * unknown addresses, then runs HttpUtil as a program.
 */
package com.valdatra.util;

import com.sun.net.httpserver.HttpServer;
import com.valdatra.Programs;
import com.valdatra.stubs.MapsStub;

import junit.framework.TestCase;

/**
 * Runs in its own JVM with -Djdk.net.hosts.file=stubs/hosts, against the maps stand-in.
 */
public class HttpUtilMapsTest extends TestCase {

	public void testLatLongAndAddressCleanUp() throws Exception {
		HttpServer stub = MapsStub.start();
		try {
			Float[] latLong = HttpUtil.getLatLong("12 Sample St, Springfield MA 01101");
			assertEquals(new Float(42.101483f), latLong[0]);
			assertEquals(new Float(-72.589811f), latLong[1]);
			// An unknown address still gives a two-element array, with both entries null.
			Float[] unknown = HttpUtil.getLatLong("nowhere at all");
			assertNull(unknown[0]);
			assertNull(unknown[1]);

			assertEquals("1 Harbour Rd, Halifax, NS B3H 1A1", HttpUtil.cleanAddressUsingGoogle("1 Harbour Rd, Halifax NS"));
			assertNull(HttpUtil.cleanAddressUsingGoogle("nowhere at all"));
			assertEquals("1 Harbour Rd, Halifax, NS B3H 1A1", HttpUtil.cleanAddressUsingBing("1 Harbour Rd, Halifax NS"));
			assertNull(HttpUtil.cleanAddressUsingBing("nowhere at all"));

			Programs program = new Programs();
			assertEquals(1, program.run("com.valdatra.util.HttpUtil", new String[] { "jdk.net.hosts.file=stubs/hosts" }));
			// The output holds the default toString of a Float array, printed under a TEST: label.
			assertTrue(program.output, program.output.indexOf("TEST: [Ljava.lang.Float;") > -1);
		} finally {
			// The stub is stopped with no delay even when an assertion fails.
			stub.stop(0);
		}
	}
}
