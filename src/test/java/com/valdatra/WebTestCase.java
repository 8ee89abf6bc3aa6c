/*
 * Starts the embedded Tomcat lazily on the first port() call and reuses it for every later test in
 * the JVM. Each get, post or send opens a fresh HttpURLConnection; a JVM-wide cookie manager
 * carries the session cookie across requests, and the last connection stays in a field for
 * inspection.
 */
package com.valdatra;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;

import com.valdatra.util.Config;

import junit.framework.TestCase;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;

/**
 * Runs the test web application (src/test/webapp) once in an embedded Tomcat on a free port of
 * this machine, and reads its pages over HTTP with one session.
 */
public abstract class WebTestCase extends TestCase {

	/**
	 * Zero means the server hasn't started yet.
	 */
	private static int s_port;

	static {
		// Runs once when the class is initialized, ahead of every test and of the server start.
		Config.getInstance();
	}

	protected static synchronized int port() throws Exception {
		if (s_port == 0) {
			Tomcat tomcat = new Tomcat();
			tomcat.setBaseDir(new File("target/tomcat").getAbsolutePath());
			// Port 0 lets the system choose a free port; the real one is read back after start.
			tomcat.setPort(0);
			Context context = tomcat.addWebapp("", new File("src/test/webapp").getAbsolutePath());
			((StandardJarScanner) context.getJarScanner()).setScanManifest(false);
			tomcat.getConnector();
			tomcat.start();
			s_port = tomcat.getConnector().getLocalPort();
			// Installed for the whole JVM, so HttpURLConnection stores and resends the session
			// cookie and all tests share one session.
			CookieHandler.setDefault(new CookieManager());
		}
		return s_port;
	}

	protected String get(String path) throws Exception {
		return send(path, null, null);
	}

	protected String post(String path, String form) throws Exception {
		return send(path, "application/x-www-form-urlencoded", form.getBytes("UTF-8"));
	}

	protected HttpURLConnection connection;

	protected String send(String path, String contentType, byte[] body) throws Exception {
		connection = (HttpURLConnection) new URL("http://localhost:" + port() + path).openConnection();
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", contentType);
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();
		}
		// getInputStream throws for status 400 and above, so error pages are read from the error
		// stream and returned like any page.
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
			page.write(buffer, 0, n);
		in.close();
		return page.toString("UTF-8");
	}
}
