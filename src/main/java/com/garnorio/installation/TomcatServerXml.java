/*
 * Applies required settings to a Tomcat-style server.xml. main reads command-line options, backs
 * up the target when asked, then runs one instance through its steps and writes the result. The
 * constructor parses the whole file into a DOM document that the instance keeps.
 * ensureBasicConnectorAttributes, ensureShutdownPort and removeListeners edit that document in
 * place and set the shared modified flag, and writeConfigFile serializes it last. The flag lets
 * writeConfigFile skip rewriting an unchanged file onto itself, so every edit path must set it.
 */
package com.garnorio.installation;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This program checks/validates the given server.xml file for specified mandatory settings and
 * attempts to fix (i.e. overwrites existing setting with necessary setting) those as necessary as
 * well as removes any identified listeners from this file.
 */
public class TomcatServerXml {

    /**
     * Options may come in any order, and each option consumes the argument after it. The first
     * argument that matches no option becomes the input file, and any further bare argument is
     * rejected. --shutdown-port and --output are honoured only the first time; a repeat falls
     * through to the input-file branch, which throws once an input is set. Any failure prints the
     * stack trace and exits with status -1.
     */
    public static void main(String[] args) {
        try {
            File backup = null;
            File input = null;
            File output = null;
            Map<String, String> mandatory = new HashMap<String, String>();
            List<String> minValueList = new ArrayList<String>();
            List<String> removeListeners = new ArrayList<String>();
            String shutdownPort = null;
            for (int i = 0; i < args.length; i++) {
                if (args[i].equals("--mandatory")) {
                    // The --mandatory value is broken up by Misc.toStringArray on ';' and each
                    // piece on '=', e.g. "maxThreads=200;secure=true". A later entry with the same
                    // name replaces the earlier one in the map.
                    String[] entries = Misc.toStringArray(args[++i], ";", true);
                    for (String entry : entries) {
                        String[] keyValuePair = Misc.toStringArray(entry, "=");
                        String key = keyValuePair[0];
                        String value = keyValuePair[1];
                        mandatory.put(key, value);
                    }
                } else if (args[i].equals("--minimum-attrs")) {
                    // Names given here are treated as numeric lower bounds by ensure: an existing
                    // larger value is kept instead of the mandatory one.
                    String[] entries = Misc.toStringArray(args[++i], ";", true);
                    minValueList.addAll(Arrays.asList(entries));
                } else if (args[i].equals("--remove-listeners")) {
                    String[] entries = Misc.toStringArray(args[++i], ";", true);
                    removeListeners.addAll(Arrays.asList(entries));
                } else if (args[i].equals("--shutdown-port") && shutdownPort == null) {
                    shutdownPort = args[++i];
                } else if (args[i].equals("--backup")) {
                    backup = new File(args[++i]);
                } else if (args[i].equals("--output") && output == null) {
                    output = new File(args[++i]);
                } else if (input == null) {
                    input = new File(args[i]);
                } else {
                    throw new IllegalArgumentException(args[i]);
                }
            }
            if (input == null) {
                throw new IllegalArgumentException("No input file specified");
            }
            if (!input.canRead() || !input.isFile()) {
                throw new IllegalArgumentException("Input file is not readable: " + input.getAbsolutePath());
            }
            // Without --output the input file is edited in place.
            if (output == null) {
                output = input;
            }

            // backup the output file if requested
            if (output.exists() && backup != null) {
                // The backup copies the output file as it is before anything is written, which is
                // the original file when editing in place. If the backup path already exists, the
                // copy goes to the name Misc.getBackupFile derives from it, so the existing backup
                // is not overwritten.
                if (backup.exists()) {
                    Misc.copyFile(output, Misc.getBackupFile(backup));
                } else {
                    Misc.copyFile(output, backup);
                }
            }

            // Parsing happens in the constructor, so the input is read after the backup is taken;
            // the write runs only after all edits.
            TomcatServerXml processor = new TomcatServerXml(input, mandatory, minValueList);
            processor.ensureBasicConnectorAttributes();
            if (shutdownPort != null) {
                processor.ensureShutdownPort(shutdownPort);
            }
            // An empty list leaves every listener in place.
            processor.removeListeners(removeListeners.toArray(new String[removeListeners.size()]));

            // No backup is requested here because main has already made one when asked.
            processor.writeConfigFile(output, false);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(-1);
        }

    }

    /**
     * Attribute names from --minimum-attrs, consulted by ensure when deciding whether a differing
     * value may stay.
     */
    private List<String> minValueAttributes;

    /**
     * Maps attribute name to required value, and is applied to every Connector element.
     */
    private Map<String, String> mandatoryAttributes;

    private static final String TOMCAT_DEFAULT_SHUTDOWN_PORT = "8005";

    public TomcatServerXml(File serverXmlFile, Map<String, String> mandatoryAttributes,
            List<String> minValueAttributes) throws SAXException, IOException {
        this.serverXmlFile = serverXmlFile;
        this.minValueAttributes = minValueAttributes;
        this.mandatoryAttributes = mandatoryAttributes;
        // The file is parsed here, so an unreadable or malformed file makes construction fail with
        // an IOException or SAXException.
        document = readConfigFile();
    }

    private static DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();

    static {
        documentBuilderFactory.setNamespaceAware(false);
        documentBuilderFactory.setValidating(false);
    }

    private DocumentBuilder newDocumentBuilder() {
        // DocumentBuilderFactory is not guaranteed to be thread-safe, so builder creation is
        // serialized on the shared factory; each call gets its own builder.
        synchronized (documentBuilderFactory) {
            try {
                return documentBuilderFactory.newDocumentBuilder();
            } catch (ParserConfigurationException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private File serverXmlFile;

    private Document document;

    /**
     * Set by each change to the document. writeConfigFile uses it to skip rewriting the source
     * file when nothing changed.
     */
    private boolean modified;

    public void ensureBasicConnectorAttributes() throws SAXException, IOException {

        String port;
        String httpsPassword;

        // getElementsByTagName searches all descendants of the root, so Connector elements nested
        // under Service are found too.
        NodeList connectors = getNodeListByTagName("Connector");
        NamedNodeMap attributes = null;

        for (int i = 0; i < connectors.getLength(); i++) {
            Node connector = connectors.item(i);
            attributes = connector.getAttributes();

            // The port is read only to label the log output.
            port = attributes.getNamedItem("port").getNodeValue();
            System.out.println("Checking attributes for connector port " + port);

            // Check mandatory attributes and add if missing
            for (Map.Entry<String, String> entry : mandatoryAttributes.entrySet()) {
                // Every mandatory pair is applied to each connector in turn.
                ensure(attributes, entry.getKey(), entry.getValue());
            }

            // A non-empty keystorePass is passed through Misc.getText. The result replaces the
            // stored value only when it is non-empty, and ensure masks the new value in its log
            // line.
            Node node = attributes.getNamedItem("keystorePass");
            if (node != null) {
                httpsPassword = node.getNodeValue();
                if (httpsPassword != null && !httpsPassword.isEmpty()) {
                    String newPw = Misc.getText(httpsPassword);
                    if (!newPw.isEmpty()) {
                        ensure(attributes, "keystorePass", newPw);
                    }
                }
            }
        }

    }

    /**
     * Only a shutdown port still at the default 8005 is changed. For example, a current 8005 with
     * a request of 9005 becomes 9005, while a current 8006 is left alone. The port is read from
     * the root element.
     */
    public void ensureShutdownPort(String shutdownPort) {
        Node serverNode = getServerNode();
        NamedNodeMap attributes = serverNode.getAttributes();

        Node shutdownAttribute = attributes.getNamedItem("port");
        String currentShutdownPort = shutdownAttribute.getNodeValue();
        if (currentShutdownPort.equals(TOMCAT_DEFAULT_SHUTDOWN_PORT)
                && currentShutdownPort.equals(shutdownPort) == false) {
            System.out.println("Setting shutdown port from " + TOMCAT_DEFAULT_SHUTDOWN_PORT + " to " + shutdownPort);
            shutdownAttribute.setNodeValue(shutdownPort);
            modified = true;
        }
    }

    /**
     * Only direct children of the root named Listener are considered, and a match is a substring
     * test on className, so "Jasper" matches "org.apache.catalina.core.JasperListener".
     */
    public void removeListeners(String[] listeners) {
        Node serverNode = getServerNode();
        NodeList serverChildren = serverNode.getChildNodes();
        // Matches are collected first and removed afterwards, because removing children while
        // walking the live child NodeList would shift indexes and skip nodes. The map also stops a
        // node matched by several patterns from being removed twice, which removeChild would
        // reject.
        Map<Node, String> nodesToBeRemoved = new HashMap<Node, String>();
        for (String listener : listeners) {
            for (int i = 0; i < serverChildren.getLength(); i++) {
                Node node = serverChildren.item(i);
                if (node.getNodeName().equals("Listener")) {
                    NamedNodeMap attributes = node.getAttributes();
                    String listenerType = attributes.getNamedItem("className").getNodeValue();
                    if (listenerType.contains(listener)) {
                        nodesToBeRemoved.put(node, listenerType);
                    }
                }
            }
        }
        if (nodesToBeRemoved.size() > 0) {
            Set<Node> nodes = nodesToBeRemoved.keySet();
            Iterator<Node> iterator = nodes.iterator();
            while (iterator.hasNext()) {
                Node node = iterator.next();
                System.out.println("Removing listener " + nodesToBeRemoved.get(node));
                serverNode.removeChild(node);
                modified = true;
            }
        }
    }

    /**
     * Creates the attribute when it is absent; a new DOM attribute has an empty value, which the
     * minimum check below treats as replaceable. Any differing value is then overwritten, unless
     * the attribute is a minimum attribute whose current non-empty value is numerically larger.
     */
    private void ensure(NamedNodeMap attributes, String attributeName, String attributeValue) {
        // Retrieve raw attribute from the connector attributes
        Node attribute = attributes.getNamedItem(attributeName);
        String currentValue;

        if (attribute == null) {
            // Attribute missing in tomcat config; create one
            attribute = document.createAttribute(attributeName);
            attributes.setNamedItem(attribute);
            System.out.println("Created attribute " + attributeName);
            modified = true;
        }

        currentValue = attribute.getNodeValue();

        if (!currentValue.equals(attributeValue)) {
            // the existing setting in tomcat config is not same with the mandatory setting.
            // if the existing setting is non-empty and is in the minimum setting list, as long
            // we have a larger value, we need not change the value
            if (!currentValue.isEmpty()) {
                // Worked example, with maxThreads=200 mandatory and listed as a minimum: a current
                // 400 is kept, and a current 150 becomes 200. Both values must parse as integers,
                // or NumberFormatException ends the run. An equal number written differently, such
                // as 0200, is not larger, so it is overwritten.
                if (minValueAttributes.contains(attributeName)) {
                    int minVal = Integer.parseInt(attributeValue);
                    int currentVal = Integer.parseInt(currentValue);
                    if (currentVal > minVal) {
                        return;
                    }
                }
            }
            attribute.setNodeValue(attributeValue);
            // The new keystorePass value is masked in the log.
            System.out.println("Set value for attribute " + attributeName + " from \"" + currentValue + "\" to \""
                    + (attributeName.equals("keystorePass") ? "******" : attributeValue) + "\"");
            modified = true;
        }
    }

    public NodeList getNodeListByTagName(String tagName) {
        Element rootElement = document.getDocumentElement();
        NodeList nodes = rootElement.getElementsByTagName(tagName);
        System.out.println("Found " + nodes.getLength() + " " + tagName.toLowerCase() + "(s).");

        return nodes;
    }

    /**
     * The root element is taken as the Server node without checking its name; both the shutdown
     * port and the listeners are looked up on it.
     */
    public Element getServerNode() {
        Element rootElement = document.getDocumentElement();
        return rootElement;
    }

    private Document readConfigFile() throws SAXException, IOException {
        System.out.println("Parsing " + serverXmlFile);
        DocumentBuilder documentBuilder = newDocumentBuilder();
        Document document = documentBuilder.parse(serverXmlFile);

        return document;
    }

    public void writeConfigFile(File outputFile, boolean createBackup) throws IOException {

        // Skips only when nothing changed and the target is the parsed file itself. A different
        // output path is always written, even when unchanged, so --output always produces a file.
        if (modified == false && outputFile.getAbsolutePath().equals(serverXmlFile.getAbsolutePath())) {
            // no need to save changes that weren't made
            return;
        }

        // main passes false because it handles backups itself.
        if (createBackup) {
            Misc.copyFileAsBackup(outputFile);
        }
        System.out.println("Writing " + outputFile);
        OutputFormat format = new OutputFormat(document);
        format.setIndenting(true);
        format.setIndent(4);
        // FileWriter uses the platform default encoding, and the serialized document replaces the
        // file's whole contents.
        Writer output = new BufferedWriter(new FileWriter(outputFile));
        @SuppressWarnings("deprecation")
        XMLSerializer serializer = new XMLSerializer(output, format);
        // The finally closes the writer even when serialization throws.
        try {
            serializer.serialize(document);
        } finally {
            output.close();
        }
    }

}
