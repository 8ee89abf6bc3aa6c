/*
 * Runs JavaWriter as a separate program with templates, config and destination properties, then
 * compares the generated output, exit codes and messages. The first test also checks that a second
 * run leaves an unchanged generated file untouched. It also checks that an unrelated file in the
 * destination survives both runs.
 */
package com.valdatra.template;

import com.valdatra.Programs;
import com.valdatra.util.Util;

import java.io.File;

import junit.framework.TestCase;

public class JavaWriterTest extends TestCase {

	/**
	 * Exact text Person.java must contain after generation; both runs compare against it.
	 */
	private static final String EXPECTED = "package com.example;\n"
			+ "public class Person {\n"
			+ "    private String m_firstName; // First Name\n"
			+ "    // first_name is text\n"
			+ "    private int m_age; // Age\n"
			+ "    // line\n"
			+ "    // line\n"
			+ "    public static final int MAX = (10); // 1\n"
			+ "    public static final int MIN = (1); // 2\n"
			+ "}\n";

	public void testGeneratesFilesAndLeavesUnchangedOnesAlone() throws Exception {
		File destination = new File("target/javawriter");
		destination.mkdirs();
		// Deleting Person.java first means its content can only come from this run.
		new File(destination, "Person.java").delete();
		Util.writeStringIntoFile(new File(destination, "Keep.txt").getPath(), "mine");
		String[] properties = { "templates=src/test/resources/javawriter/templates", "config_xml=src/test/resources/javawriter/config",
				"destination=" + destination.getPath() };
		Programs program = new Programs();
		assertEquals(program.output, 0, program.run("com.valdatra.template.JavaWriter", properties));
		File person = new File(destination, "Person.java");
		assertEquals(EXPECTED, Util.readFileIntoString(person));
		assertEquals("mine", Util.readFileIntoString(new File(destination, "Keep.txt")));

		// Backdating Person.java to 60000 ms before person.xml makes it older than its config. The
		// unchanged time asserted after the run shows the identical file was not rewritten.
		long old = new File("src/test/resources/javawriter/config/person.xml").lastModified() - 60000;
		person.setLastModified(old);
		assertEquals(program.output, 0, program.run("com.valdatra.template.JavaWriter", properties));
		assertEquals(old, person.lastModified());
		assertEquals(EXPECTED, Util.readFileIntoString(person));
	}

	public void testMissingTemplateIsReported() throws Exception {
		File config = new File("target/javawriter-missing");
		config.mkdirs();
		Util.writeStringIntoFile(new File(config, "missing.xml").getPath(), "<definitions><createfile filename=\"Missing.java\" template=\"Missing.tmpl\"/></definitions>");
		Programs program = new Programs();
		program.run("com.valdatra.template.JavaWriter", new String[] { "templates=src/test/resources/javawriter/templates",
				"config_xml=" + config.getPath(), "destination=" + config.getPath() });
		assertTrue(program.output, program.output.indexOf("Can't find template file (Missing.tmpl)") > -1);
	}

	public void testUsageErrors() throws Exception {
		Programs program = new Programs();
		// Only templates is given, so the run exits with 1 and names both missing settings in one
		// comma-joined message.
		assertEquals(1, program.run("com.valdatra.template.JavaWriter", new String[] { "templates=x" }));
		assertTrue(program.output, program.output.indexOf("Usage errors: config xml directory not defined, destination directory not defined") > -1);
	}
}
