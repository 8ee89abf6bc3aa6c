/*
 * Reads the config_xml, templates and destination system properties and checks them. It exits with
 * status 1 if any property is blank or any directory is missing. It then parses every .xml file in
 * the config directory. For each file, it builds a TemplateSection from the document's root
 * element, the destination, the template directories and two new empty Hashtables, and calls
 * process with the file's last-modified time. A failure on one file is logged, and the loop
 * continues with the next file.
 */
package com.valdatra.template;

import com.valdatra.util.Config;
import com.valdatra.util.Util;
import com.valdatra.util.XmlUtil;

import java.io.File;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Category;
import org.w3c.dom.Document;

public class JavaWriter {

  static String m_destinationDir = System.getProperty("destination");
  /**
   * The templates property is split on commas, so several directories may be given; the loop at
   * the end of the checks requires each one to exist.
   */
  static Vector m_templatesDir = Util.split(",", System.getProperty("templates"));
  static String m_configXmlDir = System.getProperty("config_xml");

  static PrintStream out = System.out;

  private static Category m_log = Config.getLogger(JavaWriter.class);

  public static void main(String[] argv) {
    // load the settings, which configure log4j for the messages below
    Config.getInstance();

    // validate params
    Vector initErrors = new Vector();

    if (Util.isBlankOrNull(m_configXmlDir)) {
      initErrors.add("config xml directory not defined");
    }

    if (Util.isBlankOrNull(m_templatesDir)) {
      initErrors.add("template directories not defined");
    }

    if (Util.isBlankOrNull(m_destinationDir)) {
      initErrors.add("destination directory not defined");
    }

    // Errors are collected first, so every missing property is reported in a single usage message
    // before exiting.
    if (!Util.isBlankOrNull(initErrors)) {
      out.println("Usage errors: " + Util.join(", ", initErrors));
      out.println("Usage: java JavaWriter -Dtemplates=[java templates dir] "
              + "-Dconfig_xml[config_files dir] -Ddestination=[destination directory]");

      System.exit(1);
    }

    // check the directories

    File file = new File(m_configXmlDir);

    if (!file.exists() || !file.isDirectory()) {
      out.println("The config xml directory (" + m_configXmlDir + ") does not exist or is not a directory");
      System.exit(1);
    }

    // File.listFiles gives no defined order, so the order in which files are processed can vary
    // between runs.
    File[] configXmlFiles = file.listFiles();

    file = new File(m_destinationDir);

    if (!file.exists() || !file.isDirectory()) {
      out.println("The destination directory (" + m_destinationDir + ") does not exist or is not a directory");
      System.exit(1);
    }

    for (Iterator it = m_templatesDir.iterator(); it.hasNext(); ) {
      String fileName = (String)it.next();

      file = new File(fileName);

      if (!file.exists() || !file.isDirectory()) {
        out.println("The templates directory (" + fileName + ") does not exist or is not a directory");
        System.exit(1);
      }
    }

    // process .xml files

    for (int i = 0; i < configXmlFiles.length; i++) {
      file = configXmlFiles[i];

      // The match is case-sensitive, so a file named like "a.XML" is skipped.
      if (!file.getName().endsWith(".xml")) {
        // skip not .xml file
        m_log.debug("Skipping not xml file: " + file.getName());
        continue;
      }

      m_log.debug("processing: " + file.getName());

      try {
        Document xmlDoc = XmlUtil.getXmlDocument(file);
        // Each file gets its own new tables, so no state passes from one definition file to the
        // next.
        TemplateSection section = new TemplateSection(
                xmlDoc.getDocumentElement(),
                m_destinationDir,
                m_templatesDir,
                new Hashtable(),
                new Hashtable(0));

        // process current section
        section.process(file.lastModified());
      }
      catch (Exception e) {
        // Catching Exception here lets the remaining files still be processed after one fails.
        m_log.error("------------ERROR: Unable to parse definition file ("
                + file.getAbsoluteFile() + "): " + e);
      }
    }
  }
}
