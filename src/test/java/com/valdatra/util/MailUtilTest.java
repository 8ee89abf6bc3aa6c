/*
 * Drives MailUtil in debug mode, where it writes messages to a log file, and in send mode against
 * a GreenMail SMTP server on a free local port. Both modes are chosen through Config properties.
 * MailUtil.m_debug is reset to null after each change so that the new setting is read. mail()
 * returns null on success and returns an exception, rather than throwing it, on failure.
 */
package com.valdatra.util;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.valdatra.Programs;

import java.io.File;
import java.net.ServerSocket;
import java.util.Vector;

import javax.mail.Multipart;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import junit.framework.TestCase;

public class MailUtilTest extends TestCase {

	/**
	 * Builds the message both tests reuse, with two comma-separated reply-to addresses.
	 */
	private MailUtil message() {
		MailUtil mail = new MailUtil();
		mail.setFrom("shop@localhost");
		mail.setTo("customer@localhost");
		mail.setReplyTo("help@localhost,sales@localhost");
		mail.setSubject("Your order");
		mail.setMessage("Thanks for your order.");
		return mail;
	}

	public void testDebugModeOnlyLogs() throws Exception {
		File log = new File("target/mail-debug.log").getAbsoluteFile();
		log.delete();
		Config.getInstance();
		Config.setProperty("mail.logfile", log.getPath());
		MailUtil.m_debug = null;
		// Null means success; the logged text that follows shows the headers and body were written
		// to the log file.
		assertNull(message().mail());
		String logged = Util.readFileIntoString(log);
		assertTrue(logged, logged.indexOf("To: customer@localhost\nAttachments: \nSubject: Your order\n\nReply To: help@localhost,sales@localhost\n") > -1);
		assertTrue(logged, logged.indexOf("Thanks for your order.") > -1);
	}

	public void testSendsThroughSmtpWithAuth() throws Exception {
		// Opening and closing a ServerSocket on port 0 yields a free port for GreenMail.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		GreenMail server = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		// The login mailer/secret matches mail.username and mail.password set below.
		server.setUser("customer@localhost", "mailer", "secret");
		server.start();
		Config.getInstance();
		// mail.debug 0 switches MailUtil from logging to real delivery.
		Config.setProperty("mail.debug", "0");
		Config.setProperty("mail.server", "127.0.0.1");
		Config.setProperty("mail.port", String.valueOf(port));
		Config.setProperty("mail.username", "mailer");
		Config.setProperty("mail.password", "secret");
		Config.setProperty("mail.server.header", "X-Shop: orders");
		MailUtil.m_debug = null;
		try {
			File invoice = new File("target/invoice.txt");
			Util.writeStringIntoFile(invoice.getPath(), "invoice 42");
			MailUtil mail = message();
			mail.setMessage2("<b>Thanks</b>");
			mail.setContentType2(MailUtil.S_CONTENT_TYPE_HTML);
			Vector files = new Vector();
			files.add(invoice.getPath());
			mail.setAttachments(files);
			Vector names = new Vector();
			names.add("Invoice");
			mail.setAttachmentNames(names);
			assertNull(mail.mail());
			assertTrue(server.waitForIncomingEmail(10000, 1));

			MimeMessage received = server.getReceivedMessages()[0];
			assertEquals("Your order", received.getSubject());
			// Both reply-to addresses survive as separate entries.
			assertEquals("sales@localhost", ((InternetAddress) received.getReplyTo()[1]).getAddress());
			assertEquals("orders", received.getHeader("X-Shop")[0]);
			assertTrue(received.isMimeType("multipart/mixed"));
			Multipart parts = (Multipart) received.getContent();
			// Three parts are expected: the plain message, the HTML second message and the
			// attachment.
			assertEquals(3, parts.getCount());
			assertEquals("Thanks for your order.", parts.getBodyPart(0).getContent());
			assertTrue(parts.getBodyPart(0).isMimeType(MailUtil.S_CONTENT_TYPE_TEXT));
			assertEquals("<b>Thanks</b>", parts.getBodyPart(1).getContent());
			// The attachment is named from setAttachmentNames with .pdf added, not after the .txt
			// file on disk.
			assertEquals("Invoice.pdf", parts.getBodyPart(2).getFileName());

			files.set(0, "target/missing.txt");
			// With the attachment pointing at a missing file, mail() hands back the
			// FileNotFoundException.
			assertTrue(mail.mail() instanceof java.io.FileNotFoundException);

			MailUtil plain = message();
			// With an empty username the message still arrives, bringing the received count to
			// two.
			plain.setUsername("");
			assertNull(plain.mail());
			assertTrue(server.waitForIncomingEmail(10000, 2));
		} finally {
			server.stop();
			// Restores debug mode and clears the cached flag so later tests only log.
			Config.setProperty("mail.debug", "1");
			MailUtil.m_debug = null;
		}
	}

	public void testMainOnlyLogsInDebugMode() throws Exception {
		File log = new File("target/mail.log");
		log.delete();
		Programs program = new Programs();
		// Runs main as a separate program; it exits with 1, and in debug mode its log holds the
		// default server and addresses.
		assertEquals(program.output, 1, program.run("com.valdatra.util.MailUtil", new String[0]));
		String logged = Util.readFileIntoString(log);
		assertTrue(logged, logged.indexOf("Smtp server: smtp.gmail.com\nFrom: sender@mail.example\nTo: recipient@mail.example") > -1);
		// The text testb must not appear in the log.
		assertTrue(logged.indexOf("testb") < 0);
	}
}
