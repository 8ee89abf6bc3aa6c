package com.valdatra.util;

import java.io.File;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Utility class to handle XML data.
 * 
 */
public class XmlUtil {

	/**
	 * Java logger.
	 */
	private static Logger m_log = Config.getLogger(XmlUtil.class);

	/**
	 * Utility method to parse an XML document.
	 * 
	 * @param file : java.io.File handle to the XML file
	 * @return org.w3c.dom.Document that represents the XML file
	 * @throws Exception if the XML document could not be read or parsed from
	 *         the File
	 */
	public static Document
	getXmlDocument(File file) throws Exception {

	    // The whole file is read into one String and parsed by the String overload, so failures
	    // are logged the same way as for string input.
	    String xmlString = Util.readFileIntoString(file);

	    return getXmlDocument(xmlString);
	}

	/**
	* Utility method to parse an XML document.
	* @param  xmlString  String that contains the XML document
	* @return org.w3c.dom.Document that represents the XML document
	* @throws Exception if the XML document could not be parsed from
	*         the String
	*/
	public static Document
	getXmlDocument(String xmlString) throws Exception {

		DocumentBuilderFactory dbf = null;
		try {
		    // This sets a JVM-wide system property on every call. Every later
		    // DocumentBuilderFactory.newInstance() in the process then asks for Xerces. If that
		    // class cannot be loaded, newInstance throws FactoryConfigurationError.
		    System.setProperty("javax.xml.parsers.DocumentBuilderFactory",
		                       "org.apache.xerces.jaxp.DocumentBuilderFactoryImpl");
		    dbf = DocumentBuilderFactory.newInstance();
		    m_log.debug("Standard DocumentBuilderFactory search succeeded.");
		    m_log.debug("DocumentBuilderFactory is: " +
		          dbf.getClass().getName());
		}
		catch (FactoryConfigurationError fce) {
		    // The wrapped cause is logged at debug level, and the original error is rethrown.
		    Exception e = fce.getException();
		    m_log.debug("Could not instantiate a DocumentBuilderFactory.", e);
		    throw fce;
		}

		// Any failure from here on, including setFeature on an unrecognised feature, is caught
		// below. It is logged and rethrown unchanged.
		try {
		    // Process the XML file
			dbf.setValidating(false);
			// Do not resolve external entities or load external DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			StringReader inputStream  = new StringReader(xmlString);
			DocumentBuilder docBuilder = dbf.newDocumentBuilder();
			InputSource inputSource = new InputSource(inputStream);
			return docBuilder.parse(inputSource);
		}
		catch (Exception e) {
			// The complete input text goes into the error log, however large it is.
			m_log.error("Could not parse input stream \n[" +
			            xmlString + "]\n--------Errors:", e);
			throw e;
		}
	}

}
