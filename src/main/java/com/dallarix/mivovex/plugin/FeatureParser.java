/*
 * Checks whether a permissions XML file declares the USB host feature and, if it does not, builds
 * XML text with that feature added. check() runs the whole test: it rejects a missing or
 * unreadable file first, then parses the file and scans it with findPermission. It stores one of
 * the result codes in mResult. On the NOT_ENABLED path with a permissions root, it also fills
 * mFixedXML. Call check() before reading getResult() or getFixedXML().
 */
package com.dallarix.mivovex.plugin;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FeatureParser {

    /**
     * Result codes from check(); only OK means the feature is declared.
     */
    public static final int OK = 0;
    public static final int NOT_FOUND = 1;
    public static final int NOT_READABLE = 2;
    public static final int NOT_ENABLED = 3;
    public static final int PARSE_ERROR = 4;

    private final String mFileName;
    private int mResult;
    /**
     * Written only when the feature is missing and the root is permissions; check() never clears
     * it, so otherwise it stays null.
     */
    private String mFixedXML;

    FeatureParser(String filename) {
        mFileName = filename;
    }

    public String getFixedXML() {
        return mFixedXML;
    }

    /**
     * mResult starts as 0, so this reports OK until check() has run.
     */
    public int getResult() {
        return mResult;
    }

    public int check() {
        mResult = doCheck();
        return mResult;
    }

    private int doCheck() {
        File file = new File(mFileName);
        // Existence is tested before readability, so a missing file gives NOT_FOUND rather than
        // NOT_READABLE.
        if (!file.exists()) {
            return NOT_FOUND;
        }
        if (!file.canRead()) {
            return NOT_READABLE;
        }
        try {
            int result = OK;
            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = db.parse(file);
            if (!findPermission(doc)) {
                result = NOT_ENABLED;
            }

            // Build a copy of the document with the missing usb host feature added
            if (result == NOT_ENABLED && doc.getDocumentElement().getNodeName().equals("permissions")) {
                // The parsed document itself gets the feature element appended as the root's last
                // child, and is then serialized with indentation.
                Element feature = doc.createElement("feature");
                feature.setAttribute("name", "android.hardware.usb.host");
                doc.getDocumentElement().appendChild(feature);
                DOMSource source = new DOMSource(doc);
                try {
                    Transformer transformer = TransformerFactory.newInstance().newTransformer();
                    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                    StreamResult sr = new StreamResult(new StringWriter());
                    try {
                        transformer.transform(source, sr);
                        mFixedXML = sr.getWriter().toString();
                    } catch (TransformerException e) {
                        // A failed serialization turns the NOT_ENABLED result into NOT_READABLE.
                        return NOT_READABLE;
                    }
                } catch (TransformerConfigurationException e) {
                    return NOT_READABLE;
                } catch (TransformerFactoryConfigurationError e) {
                    return NOT_READABLE;
                }
            }
            return result;
        } catch (SAXException e) {
            // Malformed XML gives PARSE_ERROR; I/O and parser setup failures give NOT_READABLE.
            return PARSE_ERROR;
        } catch (ParserConfigurationException e) {
            return NOT_READABLE;
        } catch (IOException e) {
            return NOT_READABLE;
        }
    }

    /**
     * Looks only at direct children of a permissions root, for a feature element whose name
     * attribute exactly equals the USB host name. For example, <permissions><feature
     * name="android.hardware.usb.host"/></permissions> gives true, while the same feature under a
     * different root element, or nested deeper, gives false.
     */
    boolean findPermission(Document doc) {
        Element root = doc.getDocumentElement();
        if (root.getNodeName().equals("permissions")) {
            NodeList children = root.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("feature")) {
                    NamedNodeMap attributes = child.getAttributes();
                    for (int j = 0; j < attributes.getLength(); j++) {
                        Node attribute = attributes.item(j);
                        if (attribute.getNodeName().equals("name") && attribute.getNodeValue().equals("android.hardware.usb.host")) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
}
