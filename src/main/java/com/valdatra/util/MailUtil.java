package com.valdatra.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;

/**
 * Util class to send mail via smtp.
 * 
 * To send html mail, set ContentType to S_CONTENT_TYPE_HTML
 */
public class MailUtil {

    // log for this class
    private static Logger m_log = Config.getLogger(MailUtil.class);
    	
	public static int NO_ERROR = 0;
	public static int GENERAL_ERROR = -1;
	
	/**
	 * Static, so setDebug on any instance changes the mode for every instance and every later
	 * send.
	 */
	static Boolean m_debug = null;
	/**
	 * Attachment file paths; m_attachmentNames is matched to them by index.
	 */
	Vector m_attachments = new Vector();
	Vector m_attachmentNames = new Vector();
	
	String m_from = new String();
	/**
	 * Null by default, unlike the other string fields, which start as empty strings.
	 */
	String m_replyTo ; // can be comma delimited
	String m_subject = new String();
	String m_to = new String();
	String m_message = new String(); // html or text or html/text  multipart
	String m_message2 = new String(); // html or text or html/text  multipart	
	String m_errors = new String();
	String m_contentType; // html or text or html/text  multipart
	String m_contentType2; // html or text or html/text  multipart
	
	public static final String S_CONTENT_TYPE_TEXT = "text/plain";
	public static final String S_CONTENT_TYPE_HTML = "text/html";

	/**
	 * Test main.
	 * 
	 * @param argv - command line args
	 * @exception Exception
	 */
	public static void main( String[] argv ) throws Exception {
		
		StringBuffer contents = new StringBuffer();
		contents.append("To confirm this friend request, follow the link below:\n" );
		contents.append("http://test.company.example/friendInvites.do\n" );
		contents.append("\n" );
		contents.append("Thanks\n" );
		contents.append("Example Team\n" );
		
		// gmail
		MailUtil mail = new MailUtil();
		mail.setSubject("testa");
		mail.setFrom("sender@mail.example");
		mail.setReplyTo("donotreply@company.example");
		mail.setMessage(contents.toString());
		mail.setTo("recipient@mail.example");
		mail.setSmtpServer("smtp.gmail.com");
		mail.setUsername("sender@mail.example");
		mail.setPassword("YOUR_PASSWORD");
		
		mail.setPort("465");
		mail.setSsl("1");
		
		mail.mail();

		System.exit(1);
		mail = new MailUtil();
		mail.setSubject("testb");
		mail.setFrom("recipient@mail.example");
		mail.setReplyTo("donotreply@company.example");
		mail.setMessage(contents.toString());
		mail.setTo("recipient@mail.example");
		mail.setSmtpServer("mail.company.example");
		mail.setUsername("user@company.example");
		mail.setPassword("YOUR_PASSWORD");
		
		mail.mail();
	}
	
	
	
	public void setContentType(String contentType) {
		m_contentType = contentType;
	}
	public String getContentType() {
		return m_contentType;
	}	
	
	public void setContentType2(String contentType2) {
		m_contentType2 = contentType2;
	}
	public String getContentType2() {
		return m_contentType2;
	}
	
	public void setFrom(String from) {
		m_from = from;
	}
	public String getFrom() {
		return m_from;
	}

	public void setReplyTo(String replyTo) {
		m_replyTo = replyTo;
	}
	public String getReplyTo() {
		return m_replyTo;
	}
	
	public void setErrors(String errors) {
		m_errors = errors;
	}
	public String getErrors() {
		return m_errors;
	}
	
	public void setTo(String to) {
		m_to = to;
	}
	public String getTo() {
		return m_to;
	}
	
	public void setSubject(String subject) {
		m_subject = subject;
	}
	public String getSubject() {
		return m_subject;
	}
	
	public void setMessage(String message) {
		m_message = message;
	}
	public String getMessage() {
		return m_message;
	}	
	public void setMessage2(String message2) {
		m_message2 = message2;
	}
	public String getMessage2() {
		return m_message2;
	}	
	
	
	protected String m_smtp_server = null;
	
	/**
	 * Read lazily from mail.server; if the property is missing the field stays null and the lookup
	 * is repeated next call. Port, SSL, username and password follow the same rule.
	 */
	public String getSmtpServer() {
		if (m_smtp_server == null) {
			setSmtpServer(Config.getProperty("mail.server"));
		}
		return m_smtp_server;
	}
	
	public void setSmtpServer(String server) {
		m_smtp_server = server;
	}
	
	
	
	protected String m_port = null;
	
	public String getPort() {
		if (m_port == null) {
			setPort(Config.getProperty("mail.port"));
		}
		return m_port;
	}
	
	public void setPort(String port) {
		m_port = port;
	}
	
	
	
	
	protected String m_ssl = null;
	
	public String getSsl() {
		if (m_ssl == null) {
			setSsl(Config.getProperty("mail.ssl"));
		}
		return m_ssl;
	}
	
	public void setSsl(String ssl) {
		m_ssl = ssl;
	}
	
	
	
	protected String m_username = null;
	
	public String getUsername() {
		if (m_username == null) {
			setUsername(Config.getProperty("mail.username"));
		}
		return m_username;
	}
	
	public void setUsername(String username) {
		m_username = username;
	}
	
	
	
	protected String m_password = null;
	
	public String getPassword() {
		if (m_password == null) {
			setPassword(Config.getProperty("mail.password"));
		}
		return m_password;
	}
	public void setPassword(String password) {
		m_password = password;
	}
	
	
	
	protected String m_header = null;
	public String getHeader() {
		// Cached only when mail.server.header is non-blank; otherwise the property is read again
		// on every call.
		if (m_header == null) {
			if (!Util.isBlankOrNull(Config.getProperty("mail.server.header"))) {
				setHeader(Config.getProperty("mail.server.header"));
			}
		}
		return m_header;
	}
	
	
	public void setHeader(String header) {
		m_header = header;
	}

	
	
	protected String m_header2 = null;
	public String getHeader2() {
		return m_header2;
	}
	
	public void setHeader2(String header2) {
		m_header2 = header2;
	}
	
	
	
	/**
	 * Gets the debug attribute.  If TRUE, mail will not actually be sent out.
	 * <br>
	 * debug is controlled by property mail.debug, default TRUE
	 * 
	 * @return the current value of debug
	 */
	public Boolean getDebug() {
		// A missing mail.debug counts as "1", so nothing is sent by default; only exactly "0"
		// enables sending, so "false" still means debug.
		if (m_debug == null) {	    
			String debug = Config.getProperty("mail.debug");
			if (debug == null) debug = "1";
			Boolean b = Boolean.TRUE;
			if ("0".equals(debug)) b = Boolean.FALSE;
			setDebug(b);
	    }
		return m_debug;
	}
	
	/**
	 * Sets the debug attribute.  If TRUE, mail will not actually be sent out.
	 * <br>
	 * debug is controlled by property mail.debug, default TRUE
	 * 
	 * @param b status of whether email should be sent out.  This will take precedence over the mail.debug property
	 */
	public void setDebug(Boolean b){
		m_debug = b;
	}
	
	
	
	public void setAttachments(Vector fileNames) {
		m_attachments = fileNames;
	}
	public Vector getAttachments() {
		return m_attachments;
	}
	public void setAttachmentNames(Vector fileNames) {
		m_attachmentNames = fileNames;
	}
	public Vector getAttachmentNames() {
		return m_attachmentNames;
	}

	
	
	/**
	 * Sends emails.
	 * 
	 * @return error if any or null if non
	 */
	public Exception mail() throws Exception
	{
		// Content types, second message, headers, reply-to and attachments still come from the
		// fields.
		return mail(m_from, m_to, m_subject, m_message);				
	}
	
	/**
	 * Sends emails
	 * 
	 * @param from The address the user is sending the mail from
	 * @param to The address the user is sending the mail to
	 * @param subject The mail subject
	 * @param message The mail message
	 * @return error if any or null if none
	 * @exception Exception
	 */
	public Exception mail(String from, String to, String subject, String message) throws Exception
	{
		// Exceptions raised before the try below propagate; failures inside it are logged and
		// returned, not thrown.
		Boolean debug = getDebug();
		String host = getSmtpServer();

		// set the properties
		Properties props = System.getProperties();
		// System properties are shared by the whole JVM, so values put here persist into later
		// sends; that is why port and socket factory are removed when not configured.
		props.put("mail.smtp.host", host);
		if (!Util.isBlankOrNull(getPort())) {
			props.put("mail.smtp.port", getPort());
		} else {
			// clear any previously set port
			props.remove("mail.smtp.port");
		}
		// Only the exact value "1" turns on the SSL socket factory.
		if ("1".equals(getSsl())) {
			props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
		} else {
			props.remove("mail.smtp.socketFactory.class");
		}
		Session session = null;
		String username = getUsername();
		String password = getPassword();
		// A blank username means no authenticator, and clears mail.smtp.auth left by an earlier send.
		if (!Util.isBlankOrNull(username)) {
			props.put("mail.smtp.auth", "true");
			m_log.debug("Authenticating with mail username: " + username);
			SMTPAuthenticator auth = new SMTPAuthenticator(username,password);
			session = Session.getInstance(props, auth);
		} else {
			props.remove("mail.smtp.auth");
			session = Session.getInstance(props, null);
		}
		session.setDebug(debug);
	
		try {
			// create a message
			MimeMessage msg = new MimeMessage(session);
			msg.setFrom(new InternetAddress(from));
			// Only one address is accepted; a comma list fails to parse, and as a
			// MessagingException it is returned below.
			InternetAddress[] address = {new InternetAddress(to)};
			msg.setRecipients(Message.RecipientType.TO, address);
			msg.setSubject(subject);
	
			// addHeaderLine takes a raw "Name: value" line, so the configured header must be in
			// that form.
			if (!Util.isBlankOrNull(getHeader())) msg.addHeaderLine(getHeader());
			if (!Util.isBlankOrNull(getHeader2())) msg.addHeaderLine(getHeader2());
			
			if (!Util.isBlankOrNull(getReplyTo())) {
				Vector addresses = Util.split(",",getReplyTo());
				Address[] replyToAddresses = new Address[addresses.size()];
				int index = 0;
				for (Iterator it = addresses.iterator();it.hasNext();) {
					String replyToAddress = (String)it.next();
					replyToAddresses[index++] = new InternetAddress(replyToAddress);
				}
				msg.setReplyTo(replyToAddresses);
			}
			
			// Create a multi-part to combine the parts
			Vector attachments = getAttachments();
			// A single body is used only with no attachments and no second message. Body types
			// default to text/plain.
			if (attachments.size() == 0 && Util.isBlankOrNull(getMessage2())) {	
				if (getContentType() == null) {
				msg.setContent(message,S_CONTENT_TYPE_TEXT);
				} else {
					msg.setContent(message,getContentType());	
				}
			} else {
			    // One multipart holds the first body, the optional second body and any attachments:
			    // "mixed" when there are attachments, so they are shown beside the text, else
			    // "alternative".
			    Multipart mp = new MimeMultipart(attachments.size() > 0 ? "mixed" : "alternative");

			    /* Create and fill first part */
			    MimeBodyPart messagePart = new MimeBodyPart();
			    messagePart.setContent(message, getContentType() == null ? S_CONTENT_TYPE_TEXT : getContentType());
			    mp.addBodyPart(messagePart);			    
			    
			    if (!Util.isBlankOrNull(getMessage2())) {
				    /* Create and fill second part */
				    MimeBodyPart messagePart2 = new MimeBodyPart();
				    messagePart2.setContent(getMessage2(), getContentType2() == null ? S_CONTENT_TYPE_TEXT : getContentType2());
				    mp.addBodyPart(messagePart2);	
			    }
			    
				if (attachments.size() > 0) {
					for (int i=0;i<attachments.size();i++) {
						String fname = (String)attachments.elementAt(i);
						
						File file = new File(fname);
						if (!file.exists() || file.isDirectory())  {
							// Aborts the whole send and returns the exception; m_errors is not set
							// on this path.
							return new FileNotFoundException("File not found");
						}

						MimeBodyPart attachmentPart = new MimeBodyPart();
						FileDataSource fds = new FileDataSource(fname);
						attachmentPart.setDataHandler(new DataHandler(fds));
						
						String attachmentName = "";
						// Names pair with attachments by index and ".pdf" is always appended;
						// paths ["a.txt","b.doc"] with names ["Invoice"] give "Invoice.pdf" and
						// "attachment2.pdf".
						if (m_attachmentNames.size() > i) {
							attachmentName = (String)m_attachmentNames.elementAt(i);
						} else {
							attachmentName = "attachment" + (i+1);
						}						
						attachmentPart.setFileName(attachmentName+".pdf");

						// Add part to multi-part
						mp.addBodyPart(attachmentPart);
					}
				}
			    msg.setContent(mp);
			}
			msg.setSentDate(Util.getCurrentDate());
			
			// In debug mode the message is built but never sent; its summary goes to the log and,
			// if mail.logfile is set, is appended to that file.
			if (debug.equals(Boolean.TRUE)) {
				StringBuffer m = new StringBuffer();
				m.append("\nSmtp server: " + host+"\n");
				m.append("From: " + from+"\n");
				m.append("To: " + to+"\n");
				m.append("Attachments: ");
				for (int i=0;i<attachments.size();i++) {
					if (i>0) m.append(", ");
					m.append(attachments.elementAt(i));
				}
				m.append("\nSubject: " + subject +"\n");
				
				if (!Util.isBlankOrNull(getReplyTo())) {
					m.append("\nReply To: " + getReplyTo()+"\n");
				}
				
				m.append("Message ("+getContentType()+"): \n" + message+"\n");
				if (!Util.isBlankOrNull(getMessage2())) {
					m.append("Message2 ("+getContentType2()+"): \n" + getMessage2()+"\n");
				}
				m.append("-------------------------------------------------------------");
				m_log.debug(m.toString());
				
			    if (!Util.isBlankOrNull(Config.getProperty("mail.logfile"))) {
					Util.appendStringIntoFile(Config.getProperty("mail.logfile"),m);
				}
			} else Transport.send(msg);
		} catch (MessagingException mex) {
			m_log.error("There was an error emailing out a message to: " + to + ". Messaging Exception: " + Util.getStackTrace(mex));
			
			// return the nested exception if there is one
			Exception ex = null;
			// The nested exception, when present, is returned and recorded in m_errors instead of
			// the wrapper.
			if ((ex = mex.getNextException()) != null) {
				setErrors(ex.toString());
				return ex;
			} else {
				setErrors(mex.toString());
				return mex;
			}
		} catch (Exception e) {
			// m_errors is not updated for non-messaging failures.
			m_log.error("There was an error emailing out a message to: " + to + ". Exception: " + Util.getStackTrace(e));
			return e;
		}
	
		// Null means the message was sent, or only logged in debug mode.
		return null;
	}	
	
	/**
	 * Supplies the same stored username and password for every authentication request of the
	 * session.
	 */
	private class SMTPAuthenticator extends Authenticator {
		public String m_username, m_password;
		public SMTPAuthenticator(String username,String password) {m_username=username;m_password=password;}
		public PasswordAuthentication getPasswordAuthentication() {
			return new PasswordAuthentication(m_username, m_password);
		}
	}
	
}
