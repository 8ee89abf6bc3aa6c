package com.valdatra.webapp;

import com.valdatra.servlet.DocumentServlet;

/**
 * The test application's document servlet: it refuses the key of its private report.
 */
public class PrivateDocumentServlet extends DocumentServlet {

	public boolean verifySecurity(String fileKey) {
		return !"/reports.private.txt".equals(fileKey);
	}
}
