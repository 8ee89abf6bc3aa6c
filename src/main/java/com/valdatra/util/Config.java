/*
 * Builds one shared instance on the first getInstance call. It parses the classpath resource, or,
 * when that resource is absent, a built-in XML string that holds only a log4j block. init picks
 * the first host section whose name list matches the local short host name, or host:user. It then
 * applies that section's log4j block, or the top-level one, before loading properties into a
 * static table. getProperty forces initialization before reading that table and reports each
 * undefined name once.
 */
package com.valdatra.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.adapters.XercesDOMAdapter;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Singleton built from /valdatra.xml on the classpath. It also configures log4j from that file.
 * Top-level <property> elements are loaded first, then the matching <host> section's properties
 * override them.
 */
public class Config {

	private static Logger m_log = Logger.getLogger(Config.class);

	public static Document m_configXml;

	/**
	 * volatile makes a true flag visible only after m_config has been assigned and initialized,
	 * which the unlocked first check in getInstance relies on.
	 */
	private static volatile Boolean m_isInitialized = new Boolean(false);

	public static Config m_config;

	private static Hashtable m_properties = new Hashtable();

	/**
	 * Stays "default" until a host section matches; then it holds the matched form, e.g. "web1" or
	 * "web1:deploy".
	 */
	private static String m_hostLoaded = "default";

	private static final String CONFIG_XML_FILE_NAME = "/valdatra.xml";

	public static void setHostLoaded(String value) {
		m_hostLoaded = value;
	}

	public static String getHostLoaded() {
		return m_hostLoaded;
	}

	private Config() {
	}

	public static Logger getLogger(Class className) {
		return Logger.getLogger(className);
	}

	/**
	 * Returns a snapshot of the keys in Hashtable enumeration order, not sorted.
	 */
	public static String[] getPropertyNames() {
		String[] results = new String[m_properties.size()];

		int i = 0;
		for (Enumeration keys = m_properties.keys(); keys.hasMoreElements();)
			results[i++] = (String) keys.nextElement();

		return results;
	}

	/**
	 * The first caller builds the instance under the class lock; later calls skip the lock once
	 * the flag reads true. init catches its own errors, so the flag is set even after a failed
	 * load and init never runs again.
	 */
	public static Config getInstance() {
		if (!m_isInitialized.booleanValue()) {
			synchronized (Config.class) {
				if (!m_isInitialized.booleanValue()) {
					m_config = new Config();
					m_config.init();
					m_isInitialized = new Boolean(true);
				}
			}
		}
		return m_config;
	}

	protected String getConfigXmlFileName() {
		return CONFIG_XML_FILE_NAME;
	}

	protected void init() {

		// Gives console logging while the XML is parsed, before any log4j section from the file is
		// applied.
		BasicConfigurator.configure();
		java.io.InputStream is = getClass().getResourceAsStream(this.getConfigXmlFileName());

		Element root = null;

		// If parsing fails, root stays null; root.getChildren below then throws into the outer
		// catch and no properties load.
		if (is != null) {
			try {
				m_log.debug("Configuring application using config xml (" + this.getConfigXmlFileName() + ") found in class path");

				// obtain a SAX document builder
				SAXBuilder builder = new SAXBuilder();
				Document doc = builder.build(is);

				root = doc.getRootElement();

				m_log.debug("Config xml:\n" + new org.jdom.output.XMLOutputter().outputString(doc));
			} catch (Exception e) {
				m_log.error("Could not parse input stream \n[" + CONFIG_XML_FILE_NAME + "]\n--------Errors:", e);
			}
		} else {
			try {
				m_log.debug("Configuring application using default config xml (" + this.getConfigXmlFileName() + " not found)");

				// obtain a SAX document builder
				SAXBuilder builder = new SAXBuilder();
				Document doc = builder.build(new java.io.StringReader(getDefaultConfigXml()));

				root = doc.getRootElement();
			} catch (Exception e) {
				m_log.error("Could not parse input stream \n[" + "caravel_init.xml" + "]\n--------Errors:", e);
			}
		}
		
		try {
			// Null when the local host cannot be resolved, and then no plain host name matches.
			String hostName = getSimpleHostName();
			String username = System.getProperty("user.name");

			// Obtain the section of the config xml related to the host
			List hostSpecificSections = root.getChildren("host");
			Iterator h = hostSpecificSections.iterator();

			Element hostSpecificXml = null;
			m_log.debug("Looking for host specific section: " + hostName);
			boolean foundHost = false;
			// The first matching section wins; later sections are not checked.
			while (h.hasNext() && !foundHost) {

				Element section = (Element) h.next();
				// An entry with ':' after its first character is compared with host:user, any
				// other entry with the host alone, ignoring case.
				Iterator it2 = Util.split(",", Util.removeSpaces(section.getAttributeValue("name"))).iterator();
				while (it2.hasNext()) {
					String name = (String) it2.next();

					String compareTo = hostName;
					if (name.indexOf(":") > 0)
						compareTo = hostName + ":" + username;

					if (name.equalsIgnoreCase(compareTo)) {
						m_log.debug("Found host specific section: " + compareTo);
						hostSpecificXml = section;
						foundHost = true;
						setHostLoaded(compareTo);
						break;
					}
				}
			}

			// A missing or broken log4j section is logged, and the properties still load.
			try {
				m_log.debug("Configuring log4j");
				Element log4JXml = null;
				Element hostLog4JXml = null;
				if (hostSpecificXml != null) {
					hostLog4JXml = hostSpecificXml.getChild("configuration", root.getNamespace("http://jakarta.apache.org/log4j/"));
				}

				// The host section's log4j block replaces the top-level one; the two are not
				// merged.
				if (hostLog4JXml != null) {
					log4JXml = hostLog4JXml;
					m_log.debug("Configuring log4j based on host specific xml (" + hostName + "):\n" + new org.jdom.output.XMLOutputter().outputString(log4JXml));
				} else {
					log4JXml = root.getChild("configuration", root.getNamespace("http://jakarta.apache.org/log4j/"));
					m_log.debug("Configuring default log4j:\n" + new org.jdom.output.XMLOutputter().outputString(log4JXml));
				}
				String xmlSection;

				// Adapter that parses the log4j section into a W3C DOM
				XercesDOMAdapter adapter = new XercesDOMAdapter();
				// Create a parsed Document object
				xmlSection = new XMLOutputter().outputString(log4JXml);
				// The JDOM element is written out and parsed again because DOMConfigurator takes a
				// W3C DOM element.
				ByteArrayInputStream bis = new ByteArrayInputStream(xmlSection.getBytes());

				org.w3c.dom.Document log4jdom = adapter.getDocument(bis, false);
				DOMConfigurator.configure((org.w3c.dom.Element) log4jdom.getFirstChild());
			} catch (Exception e) {
				m_log.error("Unable to configure log4j: " + e, e);
			}

			m_log.debug("Configuring config properties:");
			// load in all of the default properties
			List properties = root.getChildren("property");
			Iterator it = properties.iterator();

			while (it.hasNext()) {
				Element property = (Element) it.next();
				// A property element without a name or value attribute throws here; entries
				// already put stay, and the rest, host overrides included, are skipped.
				String name = property.getAttribute("name").getValue();
				String value = property.getAttribute("value").getValue();
				m_log.debug("Config Property: " + name + " = " + value);
				m_properties.put(name, value);
			}
			m_log.debug("Loaded " + m_properties.size() + " default properties");

			// Host values are put after the defaults, so for the same name the host wins, e.g.
			// default 60000 and host 5000 leaves 5000.
			if (hostSpecificXml != null) {

				properties = hostSpecificXml.getChildren("property");
				it = properties.iterator();
				while (it.hasNext()) {
					Element property = (Element) it.next();

					String name = property.getAttribute("name").getValue();
					String value = property.getAttribute("value").getValue();
					m_log.debug("Overrode " + name + " = " + value);
					m_properties.put(name, value);
				}
			}
		} catch (Exception e) {
			m_log.error("Unable to configure properties: " + e, e);
		}

	}

	/**
	 * Forces initialization, so callers need not call getInstance first. A null propertyName makes
	 * Hashtable throw.
	 */
	public static String getProperty(String propertyName) {
		getInstance();
		String value = (String) m_properties.get(propertyName);
		// The marker table limits the error log to once per undefined name; the marker stays even
		// after setProperty later defines it.
		if (value == null && m_propertyNotDefined.get(propertyName) == null) {
			m_propertyNotDefined.put(propertyName, Util.S_INTEGER_ONE);
			m_log.error("Config- property not defined: " + propertyName);
		}
		return value;
	}

	protected static Hashtable m_propertyNotDefined = new Hashtable();

	public static final String S_FILESYSTEM_STORAGE = "filesystem.storage";
	public static final String S_FILESYSTEM_BASE_URL = "filesystem.baseUrl";
	public static final String S_FILESYSTEM_UPLOAD = "filesystem.upload";
	public static final String S_JSPDEBUG_LEVEL = "JspDebug.level";

	/**
	 * The default applies only to an absent key; an empty string is returned as is, and an absent
	 * name is still logged once.
	 */
	public static String getProperty(String propertyName, String defaultValue) {
		String property = getProperty(propertyName);
		if (property == null)
			return defaultValue;
		return property;
	}

	/**
	 * Does not force initialization; a value set before the first getInstance call is overwritten
	 * by a file property with the same name.
	 */
	public static void setProperty(String propertyName, String value) {
		m_properties.put(propertyName, value);
	}

	/**
	 * Holds no property or host elements, so with this fallback the property table stays empty.
	 */
	public static String getDefaultConfigXml() {
		StringBuffer xml = new StringBuffer();
		xml.append("<config>\n");
		xml.append("  <log4j:configuration xmlns:log4j='http://jakarta.apache.org/log4j/' disableOverride='false'>\n");
		xml.append("      <appender name='A1' class='org.apache.log4j.ConsoleAppender'>\n");
		xml.append("        <layout class='org.apache.log4j.PatternLayout'>\n");
		xml.append("          <param name='ConversionPattern' value='%d - %-4r (%c:%L) - %m%n'/>\n");
		xml.append("        </layout>\n");
		xml.append("      </appender>\n");
		xml.append("      <category name='com.onebeacon'>\n");
		xml.append("        <priority value ='info' />\n");
		xml.append("      </category>\n");
		xml.append("      <root>\n");
		xml.append("        <priority value ='debug' />\n");
		xml.append("        <appender-ref ref='A1' />\n");
		xml.append("      </root>\n");
		xml.append("   </log4j:configuration>\n");
		xml.append("</config>\n");
		return xml.toString();
	}

	/**
	 * Null when the local host name cannot be resolved.
	 */
	public static String getHostName() {
		try {
			String host = InetAddress.getLocalHost().getHostName();
			if (host == null)
				return null;
			return host.toLowerCase();
		} catch (UnknownHostException uhe) {
			return null;
		}
	}

	public static String getSimpleHostName() {
		return getSimpleHostName(getHostName());
	}

	/**
	 * Lowercases and keeps the text before the first dot: "Web1.Example.com" gives "web1"; null is
	 * passed through.
	 */
	public static String getSimpleHostName(String host) {
		if (host == null)
			return null;

		int dot = host.indexOf(".");
		if (dot == -1)
			return host.toLowerCase();

		return host.toLowerCase().substring(0, dot);
	}
}
