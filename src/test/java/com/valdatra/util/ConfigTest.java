/*
 * Loads Config in a fresh class loader for each case and calls it by reflection, checking
 * properties, the matched host and the log4j root level. load builds a document whose top level
 * sets color red, size small and a warn root level. That document also has one host section for
 * another name and one for the given names, which sets color blue and an error root level. loadXml
 * writes the document and builds the loader; call and rootLevel reach into the loaded classes.
 */
package com.valdatra.util;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Vector;

import junit.framework.TestCase;

/**
 * Loads Config afresh, in its own class loader, from a /valdatra.xml written by the test (or
 * from none).
 */
public class ConfigTest extends TestCase {

	private static final String LOG4J = "<log4j:configuration xmlns:log4j='http://jakarta.apache.org/log4j/'>"
			+ "<appender name='A' class='org.apache.log4j.ConsoleAppender'><layout class='org.apache.log4j.SimpleLayout'/></appender>"
			+ "<root><priority value='LEVEL'/><appender-ref ref='A'/></root></log4j:configuration>";

	/**
	 * A null host list means no valdatra.xml is written at all.
	 */
	private Class load(String hostNames) throws Exception {
		return loadXml((hostNames == null) ? null : "<config>" + LOG4J.replaceAll("LEVEL", "warn")
					+ "<property name='color' value='red'/><property name='size' value='small'/>"
					+ "<host name='elsewhere'><property name='color' value='green'/></host>"
					+ "<host name='" + hostNames + "'>" + LOG4J.replaceAll("LEVEL", "error") + "<property name='color' value='blue'/></host></config>");
	}

	private Class loadXml(String xml) throws Exception {
		Vector urls = new Vector();
		if (xml != null) {
			// The directory is named after the XML's hash code, so each distinct document gets its
			// own folder.
			File dir = new File("target/config-" + xml.hashCode());
			dir.mkdirs();
			Util.writeStringIntoFile(new File(dir, "valdatra.xml").getPath(), xml);
			urls.add(dir.toURI().toURL());
		}
		Vector path = Util.split(File.pathSeparator, System.getProperty("java.class.path"));
		for (int i = 0; i < path.size(); i++) {
			// Entries containing test-classes are left off, so nothing from the test output
			// shadows the written file or the main classes.
			if (((String) path.elementAt(i)).indexOf("test-classes") < 0)
				urls.add(new File((String) path.elementAt(i)).toURI().toURL());
		}
		// With the platform loader as parent, Config and log4j load anew here instead of being
		// shared with the test's own copies.
		ClassLoader loader = new URLClassLoader((URL[]) urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
		Class config = loader.loadClass("com.valdatra.util.Config");
		// getInstance is invoked so the configuration is read before any assertion runs.
		config.getMethod("getInstance").invoke(null);
		return config;
	}

	private Object call(Class config, String method, String argument) throws Exception {
		if (argument == null)
			return config.getMethod(method).invoke(null);
		return config.getMethod(method, new Class[] { String.class }).invoke(null, new Object[] { argument });
	}

	private String rootLevel(Class config) throws Exception {
		// log4j is looked up through the same loader, since its root logger is the one the fresh
		// Config configured.
		Class logger = config.getClassLoader().loadClass("org.apache.log4j.Logger");
		return logger.getMethod("getRootLogger").invoke(null).getClass().getMethod("getLevel").invoke(logger.getMethod("getRootLogger").invoke(null)).toString();
	}

	public void testHostSectionOverridesTopLevelProperties() throws Exception {
		String host = Config.getSimpleHostName();
		// The host is the second entry in a comma-separated list, so matching must consider each
		// name; size still comes from the top level.
		Class config = load("other, " + host);
		assertEquals("blue", call(config, "getProperty", "color"));
		assertEquals("small", call(config, "getProperty", "size"));
		assertEquals(host, call(config, "getHostLoaded", null));
		assertEquals("ERROR", rootLevel(config));

		String hostAndUser = host + ":" + System.getProperty("user.name");
		// An upper-cased host:user entry still matches, and getHostLoaded returns host and user in
		// their own case rather than as written in the XML.
		config = load(hostAndUser.toUpperCase());
		assertEquals("blue", call(config, "getProperty", "color"));
		assertEquals(hostAndUser, call(config, "getHostLoaded", null));

		// A different user after the colon fails to match, so the top-level red and the warn level
		// apply.
		config = load(host + ":nobody");
		assertEquals("red", call(config, "getProperty", "color"));
		assertEquals("WARN", rootLevel(config));
	}

	public void testDefaultConfigurationWithoutFile() throws Exception {
		// Without a file, lookups return null or the given fallback, and the root level is DEBUG.
		Class config = load(null);
		assertNull(call(config, "getProperty", "color"));
		assertEquals("fallback", config.getMethod("getProperty", new Class[] { String.class, String.class }).invoke(null, new Object[] { "color", "fallback" }));
		assertEquals("DEBUG", rootLevel(config));

		// A document with no log4j section still supplies its properties.
		config = loadXml("<config><property name='color' value='red'/></config>");
		assertEquals("red", call(config, "getProperty", "color"));
	}
}
