/*
 * Checks several small utilities in turn: Cache in memory and on disk, and Debug logging with and
 * without settings. It also checks SortUtility on strings and Sortable items, and StringCleaner,
 * XmlUtil and TokenReplacer on fixed inputs. The Debug settings test loads the class afresh so its
 * first-use setup runs again.
 */
package com.valdatra.util;

import com.valdatra.template.TokenReplacer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Hashtable;
import java.util.Vector;

import junit.framework.TestCase;

public class UtilitiesTest extends TestCase {

	public void testCacheInMemoryAndSerialized() throws Exception {
		Cache.setObject("answer", new Integer(42));
		// The second argument is a maximum age; a fresh entry passes at 60000 ms.
		assertEquals(new Integer(42), Cache.getInteger("answer"));
		assertEquals(new Integer(42), Cache.getInteger("answer", 60000));
		Cache.setObject("stale", "x");
		// A maximum age of -1 treats any entry as stale, so the lookup returns null. The stale
		// read also evicts the entry, so the following lookup with 60000 misses too.
		assertNull(Cache.getObject("stale", -1));
		assertNull(Cache.getObject("stale", 60000));

		Vector value = new Vector();
		value.add("kept");
		Cache.setSerializedObject("list", value);
		// Serialized objects are stored as target/cache/<key>.object.
		assertTrue(new File("target/cache/list.object").exists());
		assertEquals(value, Cache.getSerializedObject("list", 60000));
		// A stale read of the serialized entry returns null and deletes its file.
		assertNull(Cache.getSerializedObject("list", -1));
		assertFalse(new File("target/cache/list.object").exists());
	}

	public void testDebugWritesTheFileNamedInApplicationIni() throws Exception {
		Debug.log("debug line");
		Debug.alert("boom", new Exception("cause"));
		String log = Util.readFileIntoString("target/debug.log");
		assertTrue(log, log.indexOf("]: debug line") > -1);
		assertTrue(log, log.indexOf("]: ALERT: boom") > -1);
		// The alert writes both its own line and the cause's toString.
		assertTrue(log, log.indexOf("]: java.lang.Exception: cause") > -1);
	}

	// Debug as a program first meets it: loaded anew, with the given settings folder or none.
	private Class freshDebug(File settings) throws Exception {
		Vector urls = new Vector();
		if (settings != null)
			urls.add(settings.toURI().toURL());
		String[] path = System.getProperty("java.class.path").split(File.pathSeparator);
		for (int i = 0; i < path.length; i++)
			if (!path[i].endsWith("test-classes"))
				urls.add(new File(path[i]).toURI().toURL());
		// The parent is the system loader's parent, so Debug and its static state are loaded anew.
		ClassLoader loader = new URLClassLoader((URL[]) urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent());
		return loader.loadClass("com.valdatra.util.Debug");
	}

	public void testDebugReadsSettingsFirstAndFlushesItsFallback() throws Exception {
		File settings = new File("target/debug-off").getAbsoluteFile();
		settings.mkdirs();
		File log = new File(settings, "debug.log");
		log.delete();
		// debuglog=0 turns off plain log lines, while alerts are still written, as the assertions
		// show.
		Util.writeStringIntoFile(new File(settings, "application.ini").getPath(), "debuglogfile=" + log.getPath() + "\ndebuglog=0\n");
		Class debug = freshDebug(settings);
		debug.getMethod("log", new Class[] { String.class }).invoke(null, new Object[] { "first line" });
		debug.getMethod("alert", new Class[] { String.class }).invoke(null, new Object[] { "alert line" });
		String logged = Util.readFileIntoString(log);
		assertTrue(logged, logged.indexOf("alert line") > -1);
		assertTrue(logged, logged.indexOf("first line") < 0);

		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// stderr is swapped for a buffer and restored in finally, since Debug logs there when no
		// settings are found.
		System.setErr(new PrintStream(printed, true));
		try {
			freshDebug(null).getMethod("log", new Class[] { String.class }).invoke(null, new Object[] { "to stderr" });
		} finally {
			System.setErr(err);
		}
		assertTrue(printed.toString(), printed.toString().indexOf("]: to stderr") > -1);
	}

	public void testSortUtility() {
		Vector words = new Vector(java.util.Arrays.asList(new String[] { "pear", "apple", "fig", "apple", "kiwi" }));
		// sort returns the same Vector, sorted in place, and keeps the duplicate.
		assertSame(words, SortUtility.sort(words));
		assertEquals("[apple, apple, fig, kiwi, pear]", words.toString());

		Vector items = new Vector();
		for (int i = 0; i < 5; i++)
			items.add(new Length(new String[] { "ccc", "a", "eeeee", "bb", "dddd" }[i]));
		SortUtility.sort(items.elements());
		// Items compare by text length, so the shortest comes first.
		assertEquals("[a, bb, ccc, dddd, eeeee]", SortUtility.sort(items.elements()).toString());
	}

	/**
	 * Orders its two arguments by text length; the instance itself plays no part in compare.
	 */
	static class Length implements Sortable {
		String m_text;
		Length(String text) { m_text = text; }
		public int compare(Object m, Object n) { return ((Length) m).m_text.length() - ((Length) n).m_text.length(); }
		public String toString() { return m_text; }
	}

	public void testStringCleanerXmlAndTokens() throws Exception {
		assertEquals("'quoted' \"text\"", StringCleaner.replaceSmartQuotes("\u2018quoted\u2019 \u201ctext\u201d"));
		// Each a becomes aa once and replacements are not rescanned, so "aa" yields "aaaa".
		assertEquals("aaaa", StringCleaner.replaceSubstring("aa", "a", "aa"));
		assertEquals("item", XmlUtil.getXmlDocument("<list><item/></list>").getDocumentElement().getFirstChild().getNodeName());
		try {
			// An unclosed element makes parsing fail with an exception.
			XmlUtil.getXmlDocument("<list>");
			fail();
		} catch (Exception e) {
		}

		Hashtable tokens = new Hashtable();
		tokens.put("@A@", "1");
		tokens.put("@AB@", "2");
		// @A@ is not a prefix of @AB@, so each token is replaced as a whole, giving 1-2-1.
		assertEquals("1-2-1", TokenReplacer.searchReplaceString("@A@-@AB@-@A@", tokens));
		// Each of ? ( ! ) gets a backslash, while letters and spaces stay as they are.
		assertEquals("Rye\\? \\(yes\\!\\)", TokenReplacer.escape("Rye? (yes!)"));
	}
}
