/*
 * Generates output files from text templates, driven by an XML configuration element. process runs
 * three steps in a fixed order: tokengroup elements become named lists of attribute maps, entity
 * elements become named lists of property maps, and then each createfile element may render one
 * template. Rendering finds the template in the first template directory that has it, and
 * prepareTemplate turns its marker comments into an XML tree. processTemplate then walks that
 * tree, repeating section and foreachEntityProperty bodies once per token set and passing CDATA
 * text through the token table built by getChildTokenNames and loadTokenData. The token-group and
 * entity tables are passed by reference to each per-file instance, and the static default entity
 * and sequence counter are shared by all instances.
 */
package com.valdatra.template;

import com.valdatra.util.Config;
import com.valdatra.util.Util;
import com.valdatra.util.XmlUtil;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Category;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Each instance holds one config element plus the lookup tables; processCreateFiles creates a
 * fresh instance for every output file, with a null element, that reuses the same tables and
 * directory list.
 */
public class TemplateSection implements Serializable, Cloneable {
    private static Category m_log = Config.getLogger(TemplateSection.class);

    // for debugging or development set to true
    private boolean m_debug = false;

    /**
     * Scanned with getElementsByTagName, which searches all descendants, so nested tokengroup,
     * entity and createfile elements are picked up as well; the per-file instances carry null here
     * and only call processCreateFile, which never reads it.
     */
    protected Element m_xml = null;
    /**
     * Output paths are built as this directory, "/" and the createfile filename.
     */
    protected String m_destinationDir = null;
    /**
     * Ordered list of template directories; the first one that contains the named template is
     * used, both for timestamp checks and for reading.
     */
    protected Vector m_templatesDir = null;
    protected StringBuffer m_out = new StringBuffer();

    // createfile
    public static final String CREATE_FILE = "createfile";
    /**
     * Attribute names of a createfile element; processCreateFiles reads them through equal string
     * literals rather than these constants.
     */
    public static final String CREATE_FILE_ATTR_FILENAME = "filename";
    public static final String CREATE_FILE_ATTR_DEFAULT_ENTITY = "defaultEntity";
    public static final String CREATE_FILE_ATTR_TEMPLATE = "template";
    public static final String CREATE_FILE_ATTR_OVERWRITE = "overwrite";
    public static final String CREATE_FILE_ATTR_LOAD_CONFIG_XML = "load_config_xml";

    // tokengroup / tokenset
    public static final String TOKEN_SET = "tokenset";
    /**
     * A tokengroup element must carry the name attribute; processTokenGroups calls getNodeValue on
     * it directly, so a group without a name raises a NullPointerException.
     */
    public static final String TOKEN_GROUP = "tokengroup";
    public static final String TOKEN_GROUP_ATTR_NAME = "name";

    /**
     * The two tables are stored as given, replacing the field initializers, so every instance
     * built with the same tables reads and writes one shared pair.
     */
    public TemplateSection(Element xml, String destinationDir, Vector templatesDir, Hashtable tokenGroups, Hashtable entities) {
        m_xml = xml;
        m_destinationDir = destinationDir;
        m_templatesDir = templatesDir;
        m_tokenGroups = tokenGroups;
        m_entities = entities;
    }

    /**
     * Token groups and entities must be loaded before createfile processing, because rendering
     * looks them up; configLastModified is a millisecond timestamp compared against output file
     * modification times.
     */
    public void process(long configLastModified) {
        m_log.debug("processing root token groups");
        processTokenGroups();
        processEntities();
        processCreateFiles(configLastModified);
    }

    // tokengroup
    protected Hashtable m_tokenGroups = new Hashtable();
    /**
     * Returns null for a group name that was never loaded.
     */
    public Collection getTokenGroup(String tokenGroup) {
        return (Collection) m_tokenGroups.get(tokenGroup);
    }

    /**
     * A later group with the same name replaces the earlier one, so with duplicate names the last
     * one in document order wins.
     */
    public void setTokenGroup(String tokenGroup, Collection values) {
        m_tokenGroups.put(tokenGroup, values);
    }

    /**
     * Each group is loaded in document order and stored by its name attribute.
     */
    public void processTokenGroups() {
        NodeList list = m_xml.getElementsByTagName("tokengroup");
        m_log.debug(list.getLength() + " token groups defined");
        for(int i = 0; i < list.getLength(); i++) {
            Element element = (Element) list.item(i);
            NamedNodeMap attrs = element.getAttributes();
            Node tokenGroup = attrs.getNamedItem(TOKEN_GROUP_ATTR_NAME);
            String groupName = tokenGroup.getNodeValue();
            processTokenGroup(groupName, element);
        }
    }

    /**
     * Each tokenset becomes its own Hashtable of attribute name to value, so <tokenset
     * functionName="getId" dataType="int"/> yields {functionName=getId, dataType=int}; the group
     * is stored as a Vector of these maps in tokenset order, and a group with no tokensets is
     * stored as an empty Vector.
     */
    public void processTokenGroup(String groupName, Element tokenGroupElement) {
        m_log.debug("loading token sets for: " + groupName);
        // a tokengroup consists of one or more tokensets
        NodeList tokensets = tokenGroupElement.getElementsByTagName(TOKEN_SET);
        m_log.debug(tokensets.getLength() + " token sets defined");
        Vector tokens = new Vector(tokensets.getLength());
        // for each tokenset add tokens to the group
        for(int j = 0; j < tokensets.getLength(); j++) {
            // A new map per tokenset keeps the sets independent; with a shared map every entry
            // would end up holding the last set's attributes.
            Hashtable tokenSet = new Hashtable();
            Element tokenSetElement = (Element) tokensets.item(j);
            NamedNodeMap attrs = tokenSetElement.getAttributes();
            // loop over all token attributes
            for (int k = 0; k < attrs.getLength(); k++) {
                Node tokenAttr = attrs.item(k);
                String tokenName = tokenAttr.getNodeName();
                String tokenValue = tokenAttr.getNodeValue();

                tokenSet.put(tokenName, tokenValue);
            }

            tokens.add(tokenSet);
        }

        setTokenGroup(groupName, tokens);
    }

    // entity
    public static final String ENTITY = "entity";
    public static final String ENTITY_NAME = "name";

    // entity property
    public static final String ENTITY_PROPERTY = "property";
    /**
     * Maps an entity name to a Vector of property maps, in the same shape as a token group.
     */
    protected Hashtable m_entities = new Hashtable();

    /**
     * Returns null for an unknown entity; getEntityProperties turns that case into a logged error
     * and a process exit.
     */
    public Collection getEntity(String entity) {
        return (Collection) m_entities.get(entity);
    }

    /**
     * Stores under the given key, replacing any earlier entity with the same name.
     */
    public void setEntity(String tokenGroup, Vector values) {
        m_entities.put(tokenGroup, values);
    }

    /**
     * Mirrors processTokenGroups: each entity needs a name attribute, and a later entity with the
     * same name replaces the earlier one.
     */
    public void processEntities() {
        NodeList entities = m_xml.getElementsByTagName(ENTITY);
        m_log.debug(entities.getLength() + " entities defined");
        for(int i = 0; i < entities.getLength(); i++) {
            Element element = (Element) entities.item(i);
            NamedNodeMap attrs = element.getAttributes();
            Node entityName = attrs.getNamedItem(ENTITY_NAME);
            String nameValue = entityName.getNodeValue();
            processEntity(nameValue, element);
        }
    }

    /**
     * Each property element becomes a map of its attributes, so <property name="id" type="int"/>
     * yields {name=id, type=int}; these maps are the token sets that foreachEntityProperty
     * iterates and that where clauses test.
     */
    public void processEntity(String entityName, Element entityElement) {
        m_log.debug("loading entity properties for: " + entityName);
        // an entity consists of one or more properties
        NodeList entityProperties = entityElement.getElementsByTagName(ENTITY_PROPERTY);
        m_log.debug(entityProperties.getLength() + " entity properties defined for: " + entityName);
                Vector tokens = new Vector(entityProperties.getLength());

        // for each entity property add data to the entity set
        for(int j = 0; j < entityProperties.getLength(); j++) {
            Hashtable entityProperty = new Hashtable();
            Element entityPropertyElement = (Element) entityProperties.item(j);
            NamedNodeMap attrs = entityPropertyElement.getAttributes();
            // loop over all property attributes
            for (int k = 0; k < attrs.getLength(); k++) {
                Node tokenAttr = attrs.item(k);
                String tokenName = tokenAttr.getNodeName();
                String tokenValue = tokenAttr.getNodeValue();

                entityProperty.put(tokenName, tokenValue);
            }

            tokens.add(entityProperty);
        }

        setEntity(entityName, tokens);
    }

    /**
     * Default entity to use for deciding how to expand some variables such as
     * foreachEntityProperty
     */
    protected static String m_defaultEntity = "";

    // section
    public static final String SECTION = "section";
    /**
     * Comma-separated list of token group names; a name ending in ".*" selects every group whose
     * name starts with the part before it.
     */
    public static final String SECTION_ATTR_TOKENGROUPS = "tokengroups";

    // section token
    public static final String SECTION_TOKEN = "token";
    public static final String SECTION_TOKEN_ATTR_NAME = "name";
    /**
     * The literal text searched for in CDATA output; it becomes the key in the replacement table.
     */
    public static final String SECTION_TOKEN_ATTR_REPLACE_TEXT = "replaceText";
    public static final String SECTION_TOKEN_ATTR_REPLACE_TEXT_PATTERN = "replaceTextPattern";
    public static final String SECTION_TOKEN_ATTR_REPLACE_TEXT_IF_NULL_VALUE = "replaceTextIfNullValue";
    public static final String SECTION_TOKEN_ATTR_REPLACE_TEXT_IF_NULL_FIELD = "replaceTextIfNullField";
    public static final String SECTION_TOKEN_ATTR_REPLACE_TEXT_IF_NULL_PATTERN = "replaceTextIfNullPattern";
    /**
     * A replaceText of this value removes the inherited table entry whose key equals the token's
     * name instead of adding one.
     */
    public static final String SECTION_TOKEN_ATTR_REPLACE_TEXT_DO_NOT_REPLACE = "DO_NOT_REPLACE";
    /**
     * Token names with built-in values: a running counter or a random value instead of a token-set
     * lookup.
     */
    public static final String SECTION_TOKEN_ATTR_SEQUENCE = "_SEQUENCE";
    public static final String SECTION_TOKEN_ATTR_RANDOM_INTEGER = "_RANDOM_INTEGER";
    public static final String SECTION_TOKEN_ATTR_RANDOM_FLOAT = "_RANDOM_FLOAT";
    public static final String SECTION_TOKEN_ATTR_RANDOM_STRING = "_RANDOM_STRING";
    public static final String SECTION_TOKEN_ATTR_RANDOM_DATE = "_RANDOM_DATE";

    // entity property
    public static final String FOREACH_ENTITY_PROPERTY = "foreachEntityProperty";
    /**
     * Condition syntax is the one analyzeWhere parses, for example "type=int||long,
     * nullable!=null".
     */
    public static final String FOREACH_ENTITY_PROPERTY_ATTR_WHERE = "where";


    /**
     * javacode and code_template are the elements prepareTemplate generates; loop is written by
     * template authors through directive lines.
     */
    public static final String JAVACODE = "javacode";
    public static final String CODE_TEMPLATE = "code_template";
    public static final String LOOP = "loop";
    public static final String LOOP_ATTR_TIMES = "times";

    /**
    * Token name whose replace text is replaced with an empty string
    */
   public static final String _REMOVE = "_REMOVE";

    /**
     * For each createfile, reads its attributes, decides from the overwrite flag and file
     * timestamps whether to regenerate, and hands the work to a new instance's processCreateFile.
     */
    public void processCreateFiles(long configLastModified) {
        NodeList files = m_xml.getElementsByTagName("createfile");
        // loop over all files to create
        m_log.debug("PROCESSING FILES: " + files.getLength() + " files to create");

        for (int i = 0; i < files.getLength(); i++) {
            Element element = (Element) files.item(i);
            // get the filename and the template to use
            String filename = element.getAttributes().getNamedItem("filename").getNodeValue();
            Node defaultEntityNode = element.getAttributes().getNamedItem("defaultEntity");
            String defaultEntity = defaultEntityNode != null ? defaultEntityNode.getNodeValue() : null;
            // The default entity is static and is assigned only when the attribute is present, so
            // a createfile without it keeps whatever entity an earlier createfile set, across all
            // instances.
            if (defaultEntity != null) {
                m_defaultEntity= defaultEntity;
            }

            String template = element.getAttributes().getNamedItem("template").getNodeValue();
            File destinationFile = new File(m_destinationDir + "/" + filename);

            // overwrite of "no" or "false", in any case, only matters when the destination file
            // already exists; any other value or no attribute lets the timestamp checks below
            // decide.
            if (element.getAttributes().getNamedItem("overwrite") != null &&
                    ("no".equalsIgnoreCase(element.getAttributes().getNamedItem("overwrite").getNodeValue().toLowerCase()) ||
                      "false".equalsIgnoreCase(element.getAttributes().getNamedItem("overwrite").getNodeValue().toLowerCase())) &&
                    destinationFile.exists()) {
                m_log.info("\n---> '" + filename + "' - file exists skipping, overwrite=no");
            } else {

                // Reached for an existing file that may be overwritten; the template's timestamp
                // is looked up first so that a changed template forces regeneration.
                if (destinationFile.exists()) {
                    // find the source file
                    String sourceFilename = null;
                    // Same first-match search as processCreateFile; when no directory has the
                    // template, the flag stays false and the last candidate path is ignored.
                    Iterator iter = m_templatesDir.iterator();
                    boolean sourceFileExists = false;
                    while (iter.hasNext()) {
                        sourceFilename = iter.next() + "/" + template;
                        File sourceFile = new File(sourceFilename);
                        if (sourceFile.exists()) {
                            sourceFileExists = true;
                            break;
                        }
                    }

                    // Left at 0 when the template is missing, so the template-newer branch cannot
                    // fire.
                    long sourceLastModified = 0;
                    if (sourceFileExists) {
                        File sourceFile = new File(sourceFilename);
                        sourceLastModified = sourceFile.lastModified();
                    }
                    // if the file already exists skip it when it is within 15 seconds after or newer than the
                    // config file timestamp, unless the template was modified more recently than the destination file

                    long fileLastModified = destinationFile.lastModified();

                    // if template is newer then re-write the file
                    if (sourceLastModified > fileLastModified) {
                        // A template newer than the output wins over both skip rules below, and
                        // the file is regenerated even if it postdates the config.
                        m_log.info("\n---> '" + filename + "' - file exists and but template has changed, rewriting");
                    } else if (fileLastModified >= configLastModified && fileLastModified < (configLastModified + 15 * 1000)) {
                        // With the config modified at 1,000,000 ms, an output modified at
                        // 1,010,000 falls in this window and is skipped; one at 1,020,000 is
                        // skipped by the next branch, and one at 999,000 is regenerated.
                        m_log.info("\n---> '" + filename + "' - file exists and within 15 seconds of the config file skipping");
                        continue;
                    }
                    else if (fileLastModified > configLastModified) {
                        m_log.info("\n---> '" + filename + "' - file exists and is newer than config file skipping");
                        continue;
                    }
                }

                String textXmlString = "";

                // The child gets a null element and the same directories and tables by reference,
                // so token groups and entities loaded here are visible to it.
                TemplateSection createFile = new TemplateSection(null, m_destinationDir, m_templatesDir, m_tokenGroups, m_entities);
                createFile.processCreateFile(filename, template, textXmlString);
            }
        }
    }

    /**
     * Reads the template, converts it with prepareTemplate, parses it into a DOM and renders it
     * with processTemplate into a buffer, and writes the buffer only when it differs from the file
     * already on disk.
     */
    public void processCreateFile(String filename, String template, String textXmlString) {
        m_log.debug("PROCESSING FILE: " + filename);

        // find the source file
        String sourceFilename = null;
        // Directories are tried in list order and the first existing file is used, so an earlier
        // directory overrides a template of the same name in a later one.
        Iterator iter = m_templatesDir.iterator();
        boolean sourceFileExists = false;
        while (iter.hasNext()) {
            sourceFilename = iter.next() + "/" + template;
            File sourceFile = new File(sourceFilename);
            if (sourceFile.exists()) {
                sourceFileExists = true;
                break;
            }
        }

        // With no template found, nothing is written and any existing output is left as it is.
        if (!sourceFileExists) {
            m_log.error("-----ERROR Can't find template file (" + template + ") in directories (" +
                    Util.join(", ", m_templatesDir) + ")");
            return;
        }

        // read the source file into memory
        String sourceFileContents = null;
        try {
            // Trimming removes leading and trailing whitespace of the whole template before marker
            // processing.
            sourceFileContents = Util.readFileIntoString(sourceFilename).trim();
        } catch (Exception exc) {
            m_log.error("-----ERROR Can't read (" + sourceFilename + "):" + exc);
            // move on to the next template to process
            return;
        }

        sourceFileContents = prepareTemplate(sourceFileContents);

        // build a string buffer of the output data while reading the template file
        StringBuffer out = new StringBuffer();
        try {
            // In debug mode, the generated XML is saved next to the output with an ".xml" suffix,
            // for inspecting what prepareTemplate produced.
            if (m_debug) {
                Util.writeStringIntoFile(m_destinationDir + "/" + filename + ".xml", sourceFileContents);
            }

            Document doc = XmlUtil.getXmlDocument(sourceFileContents);

            try {
                // Rendering starts from the code_template root with an empty token table, so only
                // tokens declared inside sections take effect.
                processTemplate(doc.getDocumentElement(), out, new Hashtable());
            } catch (Exception exception) {
                // Output already produced before the exception stays in the buffer, and the
                // prepared XML text is appended after it.
                m_log.error("Javawriter Error: Processing template file error: " + exception, exception);
                // write the sourceFileContents directly to the output file and skip doing all the token replacing
                out.append(sourceFileContents);
            }
        } catch (Exception exception) {
            // On a parse failure, the buffer receives the prepared text, with its javacode and
            // CDATA wrappers, rather than the raw template.
            m_log.error("Javawriter Error: Template file could not be turned into xml file (Writing template file for debugging): " + exception);
            // write the sourceFileContents directly to the output file and skip doing all the token replacing
            out.append(sourceFileContents);
        }

        // only write the file if the contents are different than the file on the file system
        try {
            File destinationFile = new File(m_destinationDir + "/" + filename);
            if (destinationFile.exists()) {
                // read the existing file into memory
                String existingFileContents = Util.readFileIntoString(destinationFile);
                // ignore artifacts from dos files
                existingFileContents = Util.replace(existingFileContents, "\r\n", "\n");

                m_log.info("Comparing existing file to new file: " + existingFileContents.length() + ", " + out.length());

                // The existing file's CRLF pairs are turned into LF before comparing, because
                // prepareTemplate strips carriage returns from generated lines; an equal result
                // leaves the file and its modification time untouched.
                if (existingFileContents.equals(out.toString())) {
                    m_log.info("Skipping file write because results are the same: " + filename);
                    return;
                }
            }

            m_log.info("\n---> '" + filename + "' - created file from template (" + template + ")");
            // if file doesn't exist or if the files are different write the file
            Util.writeStringIntoFile(m_destinationDir + "/" + filename, out);
        } catch(Exception exc) {
            // Read or write errors are only logged, so processCreateFiles continues with the next
            // createfile.
            m_log.error("-----ERROR creating file (" + filename + "):" + exc);
        }
    }

    /**
     * Dispatches on the element name and appends rendered text to out; an element with any other
     * name, including token children that reach here during recursion, produces nothing, and its
     * children are not visited.
     */
    protected void processTemplate(Element e, StringBuffer out, Hashtable tokensToReplace) {
        String elementName = e.getNodeName();

        // Both expansions yield a Vector of groups, each a Vector of token-set maps, and render
        // every child once per token set.
        if (elementName.equals(FOREACH_ENTITY_PROPERTY) || elementName.equals(SECTION)) {
            Vector tokenGroups = null;

            if (elementName.equals(SECTION)) {
                // The tokengroups attribute is required on a section; its absence raises a
                // NullPointerException.
                String tokenGroupString = e.getAttributes().getNamedItem(SECTION_ATTR_TOKENGROUPS).getNodeValue();
                tokenGroups = getTokenGroups(tokenGroupString);

                m_log.debug("Token groups (" + tokenGroupString + ") found: " + tokenGroups.size());

            } else if (elementName.equals(FOREACH_ENTITY_PROPERTY)) {
                String whereClause = "";
                if (e.getAttributes().getNamedItem(FOREACH_ENTITY_PROPERTY_ATTR_WHERE) != null) {
                    // get the where clause
                    whereClause = e.getAttributes().getNamedItem(FOREACH_ENTITY_PROPERTY_ATTR_WHERE).getNodeValue();
                }

                // Uses the static default entity; each property that passes the where clause comes
                // back wrapped as a one-set group, so the loop below renders the children once per
                // matching property.
                tokenGroups = getEntityProperties(m_defaultEntity, whereClause);
                m_log.debug("Entity (" + m_defaultEntity + "), " + whereClause + ": " + tokenGroups.size());

            }

            if (tokenGroups == null) {
                return;
            }

            // get all the child 'token' nodes
            Vector newReplaceTokens = getChildTokenNames(e);

            // for each replacement list
            Iterator k = tokenGroups.iterator();
            // Every set of every group renders all children in order; with tokengroups="a,b" where
            // a has 2 sets and b has 3, the section body is emitted 5 times.
            while (k.hasNext()) {
                Vector tokenGroup = (Vector) k.next();

                // for each token set
                Iterator m = tokenGroup.iterator();
                while (m.hasNext()) {
                    Hashtable tokenSet = (Hashtable) m.next();

                    // add each token being replaced and it's token to the list of tokens to replace
                    Hashtable sectionTokens = loadTokenData(tokensToReplace, newReplaceTokens, tokenSet);

                    // loop over all the template nodes included in this replace and replace the tokens
                    NodeList list = e.getChildNodes();
                    // Children are rendered with sectionTokens, which is the inherited table plus
                    // the section's own token children evaluated against the current set.
                    for (int i = 0; i < list.getLength(); i++) {
                        Node node = list.item(i);
                        // replace each token and recursively process each xml node
                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            // The condition is tested against the current token set only, and the
                            // if body's table is built from the table inherited by the section
                            // plus the if element's own token children, so token children declared
                            // on the section are not in it.
                            if (node.getNodeName().equals("if")) {
                                // check if condition
                                // call recursively if where is true

                                String where = ((Element) node).getAttribute("condition");
                                m_log.debug("Condition: " +  where + ", " + tokenSet.get("functionName") + ", " + tokenSet.get("dataType") + " = " + analyzeWhere(tokenSet, where));
                                if (analyzeWhere(tokenSet, where)) {
                                    NodeList list2 = node.getChildNodes();

                                    Element xml2 = (Element) node;
                                    Vector newReplaceTokens2 = getChildTokenNames(xml2);
                                    Hashtable tokensToReplace2 = loadTokenData(tokensToReplace, newReplaceTokens2, tokenSet);

                                    for (int j = 0; j < list2.getLength(); j++) {
                                        Node node2 = list2.item(j);
                                        // replace each token and recursively process each xml node
                                        if (node2.getNodeType() == Node.ELEMENT_NODE) {
                                            // Only element children of the if are rendered, so
                                            // text placed directly inside it is dropped.
                                            processTemplate((Element) node2, out, tokensToReplace2);
                                        }
                                    }
                                }
                            } else {
                                processTemplate((Element) node, out, sectionTokens);
                            }
                        }
                    }
                }
            }

            return;
        }
        else if (elementName.equals(LOOP)) {
            // Restarts the shared counter at 1, so _SEQUENCE tokens in sections inside this loop
            // number from 1 for each loop element.
            m_sequence = 1;

            // The times attribute is required; its text is converted by Util.toInteger with 0
            // passed as the fallback, and a count of 0 renders nothing.
            int looptimes = Util.toInteger(e.getAttributes().getNamedItem(LOOP_ATTR_TIMES).getNodeValue(), new Integer(0));
            // Every pass renders the same children with the same table, so passes differ only
            // through sequence or random tokens in nested sections.
            for (int i = 0; i < looptimes; i++) {
                NodeList loopList = e.getChildNodes();
                for (int j = 0; j < loopList.getLength(); j++) {
                    Node node = loopList.item(j);
                    // replace each token and recursively process each xml node
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        processTemplate((Element) node, out, tokensToReplace);
                    }
                }
            }

            return;

        }
        else if (elementName.equals(JAVACODE)) {
            // Only CDATA children are emitted; each one is passed, with the current table, to
            // TokenReplacer.searchReplaceString, whose keys are the replaceText strings collected
            // by loadTokenData.
            NodeList list = e.getChildNodes();

            for (int i = 0; i < list.getLength(); i++) {
                Node node = list.item(i);
                if (node.getNodeType() == Node.CDATA_SECTION_NODE) {
                    String data = node.getNodeValue();

                    // skip empty cdata sections
                    if (Util.removeNewline(Util.removeSpaces(data)).length() == 0) {
                        continue;
                    }

                    // drop the first character (the newline after the cdata start)
                    if (data.length() > 2) {
                        data = data.substring(1);
                    }

                    // replace the javacode
                    out.append(TokenReplacer.searchReplaceString(data, tokensToReplace));
                }
            }

            return;

        }
        else if (elementName.equals(CODE_TEMPLATE)) {
            // The root wrapper emits nothing itself and renders its element children with the
            // unchanged table.
            NodeList list = e.getChildNodes();

            for (int j = 0; j < list.getLength(); j++) {
                Node node = list.item(j);
                // replace each token and recursively process each xml node
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    processTemplate((Element) node, out, tokensToReplace);
                }
            }
            return;
        }
    }

    /**
     * Collects only direct children named token; each becomes a map with the required name and
     * replaceText plus any of the four optional pattern and null-fallback attributes present, and
     * absent ones are left out so later lookups see null.
     */
    public Vector getChildTokenNames(Element e) {
        Vector newReplaceTokens = new Vector();
        // check if there are any tokens that need to be replaced
        NodeList tokenLists = e.getChildNodes();
        for (int k = 0; k < tokenLists.getLength(); k++) {
            Node nd = tokenLists.item(k);
            if (nd.getNodeName().equals(SECTION_TOKEN)) {
                Element element2 = (Element) nd;
                // add each token being replaced and it's token to the list of tokens to replace
                Hashtable replaceToken = new Hashtable();
                // A token without a name or replaceText attribute raises a NullPointerException
                // here.
                replaceToken.put(SECTION_TOKEN_ATTR_NAME, element2.getAttributes().getNamedItem(SECTION_TOKEN_ATTR_NAME).getNodeValue());
                replaceToken.put(SECTION_TOKEN_ATTR_REPLACE_TEXT, element2.getAttributes().getNamedItem(SECTION_TOKEN_ATTR_REPLACE_TEXT).getNodeValue());
                if (element2.getAttributes().getNamedItem(SECTION_TOKEN_ATTR_REPLACE_TEXT_PATTERN) != null) {
                    replaceToken.put(SECTION_TOKEN_ATTR_REPLACE_TEXT_PATTERN,
                            element2.getAttributes().getNamedItem(SECTION_TOKEN_ATTR_REPLACE_TEXT_PATTERN).getNodeValue());
                }
                if (element2.getAttributes().getNamedItem(SECTION_TOKEN_ATTR_REPLACE_TEXT_IF_NULL_VALUE) != null) {
                    replaceToken.put(SECTION_TOKEN_ATTR_REPLACE_TEXT_IF_NULL_VALUE,
                            element2.getAttributes().getNamedItem(SECTION_TOKEN_ATTR_REPLACE_TEXT_IF_NULL_VALUE).getNodeValue());
                }
                if (element2.getAttributes().getNamedItem(SECTION_TOKEN_ATTR_REPLACE_TEXT_IF_NULL_FIELD) != null) {
                    replaceToken.put(SECTION_TOKEN_ATTR_REPLACE_TEXT_IF_NULL_FIELD,
                            element2.getAttributes().getNamedItem(SECTION_TOKEN_ATTR_REPLACE_TEXT_IF_NULL_FIELD).getNodeValue());
                }
                if (element2.getAttributes().getNamedItem(SECTION_TOKEN_ATTR_REPLACE_TEXT_IF_NULL_PATTERN) != null) {
                    replaceToken.put(SECTION_TOKEN_ATTR_REPLACE_TEXT_IF_NULL_PATTERN,
                            element2.getAttributes().getNamedItem(SECTION_TOKEN_ATTR_REPLACE_TEXT_IF_NULL_PATTERN).getNodeValue());
                }
                newReplaceTokens.add(replaceToken);
            }
        }

        return newReplaceTokens;
    }

    /**
     * Works on a clone so that the caller's table is unchanged, and sibling sections and later
     * token sets never see each other's entries; token children are applied in document order, so
     * a later one with the same replaceText overrides an earlier one.
     */
    public Hashtable loadTokenData(Hashtable currentTokens, Vector newReplaceTokens, Hashtable tokenSet) {
        // make a copy of the current replace tokens and add them to the replace list
        Hashtable tokensToReplace = (Hashtable) currentTokens.clone();

        Iterator i = newReplaceTokens.iterator();
        while (i.hasNext()) {
            Hashtable tokenNameAndReplaceToken = (Hashtable) i.next();
            String tokenName = (String) tokenNameAndReplaceToken.get(SECTION_TOKEN_ATTR_NAME);
            String replaceText = (String) tokenNameAndReplaceToken.get(SECTION_TOKEN_ATTR_REPLACE_TEXT);
            if (tokenName == null) {
                m_log.error("Token name not defined: " + tokenName + " (" + replaceText + ")");
                continue;
            }

            // Special tokens for sequential number and random numbers
            if (tokenName.equals(SECTION_TOKEN_ATTR_SEQUENCE)) {
                // The counter is static and advances each time this table is built, so a section
                // with three sets inside a loop yields 1, 2 and 3 for the three renderings.
                tokensToReplace.put(replaceText, new Integer(m_sequence++).toString());
                continue;
            }

            if (tokenName.equals(SECTION_TOKEN_ATTR_RANDOM_INTEGER)) {
                tokensToReplace.put(replaceText, Util.getRandomInteger().toString());
                continue;
            }

            if (tokenName.equals(SECTION_TOKEN_ATTR_RANDOM_DATE)) {
                tokensToReplace.put(replaceText, Util.getRandomDate().toString());
                continue;
            }

            // Tokens used to remove tokens
            if (replaceText.equals(SECTION_TOKEN_ATTR_REPLACE_TEXT_DO_NOT_REPLACE)) {
                // remove the currently set token, named by the token's name
                tokensToReplace.remove(tokenName);
                continue;
            }

            // Maps the replaceText to an empty string, so that text disappears from the output.
            if (tokenName.equals(_REMOVE)) {
                tokensToReplace.put(replaceText, "");
                continue;
            }

            // The null-fallback attributes are used only when neither the token set nor the
            // inherited table supplies a value.
            String replaceTokenIfNullValue = (String) tokenNameAndReplaceToken.get(SECTION_TOKEN_ATTR_REPLACE_TEXT_IF_NULL_VALUE);
            String replaceTokenIfNullField = (String) tokenNameAndReplaceToken.get(SECTION_TOKEN_ATTR_REPLACE_TEXT_IF_NULL_FIELD);
            String replaceTokenIfNullPattern = (String) tokenNameAndReplaceToken.get(SECTION_TOKEN_ATTR_REPLACE_TEXT_IF_NULL_PATTERN);
            String replacePattern = (String) tokenNameAndReplaceToken.get(SECTION_TOKEN_ATTR_REPLACE_TEXT_PATTERN);

            // lookup the value of the template/entity/token to apply as the replacement
            String value = (String) tokenSet.get(tokenName);

            // The inherited table is keyed by replaceText, so this finds a value only when an
            // outer token's replaceText equals this token's name.
            if (value == null) {
                // lookup the value in the currentTokens
                value = (String) currentTokens.get(tokenName);
            }

            // if the value is null, fall back to the defaults
            if (value == null) {
                // switch to the default value
                value = replaceTokenIfNullValue;

                // Falls back to another attribute of the same set: with
                // replaceTextIfNullField="name" and set {name=id}, the value becomes "id".
                if (value == null && replaceTokenIfNullField != null) {
                    value = (String) tokenSet.get(replaceTokenIfNullField);
                }

                // switch to the default pattern
                replacePattern = replaceTokenIfNullPattern;

                // The fallback path always swaps in the null pattern, so when no
                // replaceTextIfNullPattern is given the fallback value is used without any
                // pattern.
                m_log.debug("Token value is null, using default value and pattern: " + replaceText + ", " + tokenName + ", " + replaceTokenIfNullValue + ", " + replaceTokenIfNullField + ", " + replaceTokenIfNullPattern);
            }

            // if value is still null then go to the next token
            if (value == null) {
                // No entry is added, so an inherited entry with the same replaceText, if any,
                // stays in effect.
                m_log.debug("Token value null skipping: " + tokenName);
                continue;
            }

            // process the replacement pattern
            if (replacePattern != null) {
                // JAVA, UNDERSCORE and LABEL apply the Util conversions; any other pattern
                // replaces its first "TOKEN" with the value, so "getTOKEN()" with value "Id" gives
                // "getId()", and a pattern without "TOKEN" becomes the value itself.
                if (replacePattern.equals("JAVA")) {
                    try {
                        // If the conversion throws, the error is printed and the unconverted value
                        // is kept.
                        value = Util.toBeanName(value);
                    } catch (Exception ex) {System.out.println("ERROR: " + ex);}
                } else if (replacePattern.equals("UNDERSCORE")) {
                    value = Util.toUnderscore(value);
                } else if (replacePattern.equals("LABEL")) {
                    value = Util.toLabel(value);
                } else {
                    int index = replacePattern.indexOf("TOKEN");
                    if (index > -1) {
                        // The offset 5 is the length of "TOKEN", so the text after the placeholder
                        // is kept.
                        value = replacePattern.substring(0, index) + value + replacePattern.substring(index + 5);
                    } else {
                        // use the pattern itself as the value
                        value = replacePattern;
                    }
                }
            }

            // store the token value and the text to replace
            tokensToReplace.put(replaceText, value);

            m_log.debug("Token added: " + tokenName + " (" + replaceText + ", " + tokenSet.get(tokenName) + ")");
        }

        return tokensToReplace;
    }

    /**
     * Shared by every instance; loop elements reset it to 1 and each _SEQUENCE token read advances
     * it.
     */
    public static int m_sequence = 1;

    /**
     * Returns the matching groups in request order; a ".*" entry adds every group whose name
     * starts with the text before it, in Hashtable key order, so "foo.*" matches "foo", "foo.a"
     * and "food" alike, while an exact name that is not loaded is silently skipped.
     */
    protected Vector getTokenGroups(String tokenGroupsString) {
        String s = Util.toSingleSpace(tokenGroupsString);
        Vector tokengroups = Util.split(",", s);

        // loop over all the token groups and add them all to the token list
        Iterator tokengroupIter = tokengroups.iterator();
        // processTemplate casts each element of this Vector to Vector, so every stored group must
        // be a Vector.
        Vector tokens = new Vector();
        while (tokengroupIter.hasNext()) {
            String tokenGroupName = (String) tokengroupIter.next();
            if (tokenGroupName.endsWith(".*")) {
                tokenGroupName = tokenGroupName.substring(0, tokenGroupName.length() - 2);

                // find all sub token groups foo.bar.* would find foo.bar.abc
                Enumeration tgEnum = m_tokenGroups.keys();
                while (tgEnum.hasMoreElements()) {
                    String tgName = (String) tgEnum.nextElement();
                    if (tgName.startsWith(tokenGroupName)) {
                        tokens.add(getTokenGroup(tgName));
                    }
                }
            } else {
                if (getTokenGroup(tokenGroupName) != null) {
                    tokens.add(getTokenGroup(tokenGroupName));
                }
            }
        }

        return tokens;
    }

    /**
     * Get all the properties for an entity that apply
     *
     * return a Vector of entity properties
     */
    protected Vector getEntityProperties(String entity, String whereClause) {
        // Produces the same shape as getTokenGroups, a Vector of groups, so processTemplate can
        // treat both the same way.
        Vector tokens = new Vector();

        Collection entityProperties = getEntity(entity);
        // An unknown entity name logs the known names and ends the process with status -1, so one
        // bad defaultEntity stops every remaining file.
        if (entityProperties == null) {
            m_log.error("getEntityProperties invalid: " + entity + ", possible values: " + Util.join(", ", m_entities.keys()));
            System.exit(-1);
        }

        m_log.debug("getEntityProperties: " + entity + ", " + whereClause);

        // loop over the entities
        Iterator iter = entityProperties.iterator();
        while (iter.hasNext()) {
            Hashtable props = (Hashtable) iter.next();

            // if where clause applies, return it
            if (analyzeWhere(props, whereClause)) {
                // Each matching property is wrapped as its own one-set group, keeping the property
                // order of the entity.
                Vector tokengroup = new Vector();
                tokengroup.add(props);
                tokens.add(tokengroup);
            }
        }

        return tokens;
    }

    /**
     * Comma-separated subclauses must all hold; each has the form key=v1||v2 or key!=v1||v2, and
     * the value null matches a missing or blank attribute. With {type=long, nullable=yes},
     * "type=int||long, nullable!=null" is true, because type matches long and nullable is present
     * and not blank.
     */
    protected boolean analyzeWhere(Hashtable props, String whereClause) {
        Vector subclauses = Util.split(",", whereClause);

        // A subclause that fails ends the check at once, so later subclauses are not evaluated.
        if (subclauses.size() > 1) {
            // loop over the subclauses
            Iterator iter2 = subclauses.iterator();
            while (iter2.hasNext()) {
                String subclause = (String) iter2.next();
                boolean result = analyzeWhere(props, subclause.trim());
                if (result == false) {
                    return false;
                }
            }

            return true;
        }

        String key = null;
        String values = null;
        // "!=" is tried first because splitting "a!=b" on "=" would yield "a!" and "b" and test
        // the wrong key.
        Vector parts = Util.split("!=", whereClause);
        boolean notEquals = true;
        if (parts != null && parts.size() < 2) {
            parts = Util.split("=", whereClause);
            notEquals = false;
        }
        if (parts == null || parts.size() >= 2) {
            // split the rule into key and values
            key = (String) parts.elementAt(0);
            values = (String) parts.elementAt(1);
        } else {
            // A clause with neither operator imposes no condition and counts as true.
            return true;
        }

        key = key.trim();
        values = values.trim();

        // Alternatives are OR-ed: the clause matches if any one of them matches.
        Vector ruleValues = Util.split("||", values);

        // see if any of the values apply
        boolean found = false;
        Iterator iter2 = ruleValues.iterator();
        while (iter2.hasNext()) {
            String value = (String) iter2.next();
            value = value.trim();

            // "null" is a keyword, not a literal value: it matches when the key is missing or its
            // value is blank.
            if (value.equals("null")) {
                // if the attribute exists and is not NULL
                if (props.containsKey(key) && !Util.isBlankOrNull(props.get(key))) {
                    // null doesn't match
                } else {
                    found = true;
                    break;
                }
            } else {
                // if the value matches then break
                if (props.get(key) != null && props.get(key).equals(value)) {
                    found = true;
                    break;
                }
            }
        } // for ruleValues

        // if not equals then return opposite of found
        if (notEquals) {
            // For "!=", the result is true only when none of the alternatives matched.
            return !found;
        } else {
            // otherwise return true if found is true
            return found;
        }
    }

    /**
     * Converts marker comments into XML. For example, the lines "/// <section tokengroups=\"f\">",
     * "/// <token name=\"n\" replaceText=\"NAME\"/>", "int NAME;" and "/// </section>" become a
     * section holding the token, then a javacode element with "int NAME;" in CDATA, all wrapped in
     * code_template, and the declaration is emitted once per set of group f.
     */
    public String prepareTemplate(String cont) {
        StringBuffer out = new StringBuffer(cont.length());

        // StringTokenizer never returns empty tokens, so blank lines of the template are dropped
        // from the output.
        StringTokenizer st = new StringTokenizer(cont, "\n");

        boolean writeMode = true;
        boolean startTemplate = true;

        while (st.hasMoreTokens()) {
            String line = st.nextToken();
            // Removes a carriage return from CRLF lines so that generated code uses LF only.
            if (line.endsWith("\r")) {
                line = line.substring(0, line.indexOf("\r"));
            }
            String lineTrimmed = line.trim();

            if (writeMode) {
                // if there is a comment block skip lines until the comment closing
                if (lineTrimmed.indexOf("////**") > -1) {
                    while (st.hasMoreTokens()) {
                        line = st.nextToken();
                        if (line.endsWith("\r")) {
                            line = line.substring(0, line.indexOf("\r"));
                        }
                        lineTrimmed = line.trim();
                        if (lineTrimmed.indexOf("**////") > -1) {
                            break;
                        }
                    }
                    continue;
                } else if (lineTrimmed.indexOf("////") > -1) {
                    continue;
                } else if (lineTrimmed.indexOf("///") > -1) {
                    // An open CDATA block must be closed first, or the directive would end up as
                    // literal text instead of markup.
                    if (startTemplate == false) {
                        out.append("]]>\n");
                        out.append("</javacode>\n");
                        startTemplate = true;
                    }

                    out.append(line.substring(line.indexOf("///")+3).trim());
                    out.append("\n");
                } else if (lineTrimmed.startsWith("/***")) {
                    if (startTemplate == false) {
                        out.append("]]>\n");
                        out.append("</javacode>\n");
                        startTemplate = true;
                    }

                    out.append(line.substring(line.indexOf("/***")+4).trim());
                    writeMode = false;
                } else {
                    // Plain code lines open a javacode CDATA block on demand, so consecutive code
                    // lines share one block.
                    if (startTemplate) {
                        startTemplate = false;
                        out.append("<javacode>\n");
                        out.append("<![CDATA[\n");
                    }

                    out.append(line);
                    out.append("\n");
                }
            } else {
                // if the line starts with a template end code
                if (lineTrimmed.startsWith("***/")) {
                    out.append("\n");
                    writeMode = true;
                } else if (lineTrimmed.endsWith("***/")) {
                    // if the line ends with a template end code
                    out.append(lineTrimmed.substring(0, lineTrimmed.indexOf("***/")));
                    out.append("\n");
                    writeMode = true;
                } else {
                    // Joining with spaces lets one XML tag spread over several template lines.
                    out.append(lineTrimmed);
                    out.append(" ");
                }
            }
        }

        // close a javacode block still open at the end of the template
        if (startTemplate == false) {
            // Without this close, a template ending in code lines would leave the CDATA and
            // javacode open and fail to parse.
            out.append("]]>\n");
            out.append("</javacode>\n");
        }

        // return the wrapped template
        return "<code_template>" + out.toString() + "</code_template>";
    }
}
