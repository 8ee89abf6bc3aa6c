/*
 * Creates files inside and outside a storage directory, points filesystem.storage at it and
 * requests documents by dotted paths. In these paths dots separate directory levels and the last
 * part is the format. The checks cover the content and its type, downloads, missing files, a
 * percent-encoded parent-directory name, and a file that is served only under one format.
 */
package com.valdatra.servlet;

import com.valdatra.WebTestCase;
import com.valdatra.util.Config;
import com.valdatra.util.Util;

import java.io.File;

public class DocumentServletTest extends WebTestCase {

	public void testServesStoredDocumentsOnly() throws Exception {
		// The absolute path keeps the storage setting valid whatever the server's working
		// directory is.
		File base = new File("target/documents").getAbsoluteFile();
		File storage = new File(base, "storage");
		new File(storage, "reports").mkdirs();
		Util.writeStringIntoFile(new File(storage, "reports/annual").getPath(), "annual report");
		// This file lies outside storage and must never be returned.
		Util.writeStringIntoFile(new File(base, "outside").getPath(), "secret");
		Util.writeStringIntoFile(new File(storage, "reports/private").getPath(), "private report");
		Config.setProperty("filesystem.storage", storage.getPath());

		assertEquals("annual report", get("/documents/reports.annual.txt"));
		// connection holds the harness connection of the latest get, so its content type belongs
		// to the request just made.
		assertEquals("text/plain", connection.getContentType());
		assertEquals("annual report", get("/documents/reports.annual.pdf?download=true"));
		// download=true changes the content type to application/download while serving the same
		// bytes.
		assertEquals("application/download", connection.getContentType());
		assertEquals("The document was not found.", get("/documents/reports.missing.txt"));
		assertEquals("The document was not found.", get("/documents/%2e%2e.outside.txt"));
		// The private file is reported as not found when asked for as .txt but is returned as
		// .pdf.
		assertEquals("The document was not found.", get("/documents/reports.private.txt"));
		assertEquals("private report", get("/documents/reports.private.pdf"));
		assertEquals("You must specify a document to view.", get("/documents/"));
	}
}
