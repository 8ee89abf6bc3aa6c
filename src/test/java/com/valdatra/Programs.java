package com.valdatra;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Vector;

/**
 * Runs one of the project's programs in its own JVM, the way its users start it, and keeps what
 * it printed.
 */
public class Programs {

	public String output;

	public int run(String mainClass, String[] properties) throws Exception {
		Vector command = new Vector();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		for (int i = 0; i < properties.length; i++)
			command.add("-D" + properties[i]);
		command.add(mainClass);
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		InputStream in = process.getInputStream();
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
			printed.write(buffer, 0, n);
		output = printed.toString();
		return process.waitFor();
	}
}
