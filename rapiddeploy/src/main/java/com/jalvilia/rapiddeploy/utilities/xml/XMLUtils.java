/*
 * Prepares XML text for parsing and compares documents by structure rather than by text. parse
 * first runs convert, so a leading byte order mark or whitespace is dropped, then builds a
 * namespace-aware, coalescing DOM. identical and similar both go through compare, which reduces
 * each root element to one canonical string with canonical and compares those strings. Input that
 * fails to parse is compared as trimmed text instead. parse and removeWhitespaceText are
 * package-private because XmlFormatter uses them to re-indent a document.
 */
package com.jalvilia.rapiddeploy.utilities.xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

/**
 * XML text helpers: clean-up before parsing, and comparison of documents regardless of formatting.
 */
public final class XMLUtils {

    private XMLUtils() {
    }

    /** The XML text without a leading byte order mark and whitespace, so that it starts with its declaration. */
    public static String convert(String xml) {
        if (xml == null) {
            return null;
        }
        int start = 0;
        while (start < xml.length() && (xml.charAt(start) == '\uFEFF' || Character.isWhitespace(xml.charAt(start)))) {
            start++;
        }
        return xml.substring(start);
    }

    /** Same elements, attributes and text in the same order; formatting whitespace and comments ignored. */
    public static boolean identical(String xml1, String xml2) {
        return compare(xml1, xml2, false);
    }

    /** Same elements, attributes and text, the order of sibling elements ignored. */
    public static boolean similar(String xml1, String xml2) {
        return compare(xml1, xml2, true);
    }

    private static boolean compare(String xml1, String xml2, boolean anyOrder) {
        // Two nulls are equal, and one null against any text is not.
        if (xml1 == null || xml2 == null) {
            return xml1 == xml2;
        }
        try {
            // If either side fails to parse, the RapidDeployException thrown by parse sends both
            // sides to the text comparison below.
            return canonical(parse(xml1).getDocumentElement(), anyOrder)
                    .equals(canonical(parse(xml2).getDocumentElement(), anyOrder));
        } catch (RapidDeployException e) {
            // not XML: compare as text
            return xml1.trim().equals(xml2.trim());
        }
    }

    private static String canonical(Node node, boolean anyOrder) {
        // The canonical form looks like tag text. For example, <a y="2" x="1"> t </a> becomes <a
        // x="1" y="2">t</a>, so attribute order never matters, even for identical.
        StringBuilder sb = new StringBuilder("<").append(node.getNodeName());
        NamedNodeMap attributes = node.getAttributes();
        List<String> attrs = new ArrayList<>();
        // getAttributes is null for nodes other than elements, hence the guard inside the loop
        // condition.
        for (int i = 0; attributes != null && i < attributes.getLength(); i++) {
            // Names keep their prefix, and namespace declarations appear here as xmlns attributes,
            // so a different prefix or declaration makes documents differ.
            attrs.add(attributes.item(i).getNodeName() + "=\"" + attributes.item(i).getNodeValue() + "\"");
        }
        Collections.sort(attrs);
        attrs.forEach(a -> sb.append(' ').append(a));
        sb.append('>');
        List<String> children = new ArrayList<>();
        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node child = nodes.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                children.add(canonical(child, anyOrder));
            } else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                // Only the ends of a text node are trimmed, so "a b" and "a  b" still differ.
                // Coalescing in parse turns CDATA into plain text, so <![CDATA[x]]> and x compare
                // equal.
                String text = child.getNodeValue().trim();
                if (!text.isEmpty()) {
                    children.add(text);
                }
            }
        }
        // The sort is done on whole canonical child strings, so it works on every level of the
        // tree and puts text children in order together with elements.
        if (anyOrder) {
            Collections.sort(children);
        }
        children.forEach(sb::append);
        return sb.append("</").append(node.getNodeName()).append('>').toString();
    }

    static Document parse(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // Merges CDATA sections and the text next to them into one text node, which canonical
            // relies on when it trims.
            factory.setCoalescing(true);
            factory.setIgnoringComments(false);
            // The text is cleaned first because anything before an XML declaration makes the
            // parser reject the document.
            return factory.newDocumentBuilder().parse(new InputSource(new StringReader(convert(xml))));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new RapidDeployException("Could not parse XML: " + e.getMessage(), e);
        }
    }

    static void removeWhitespaceText(Node node) {
        NodeList nodes = node.getChildNodes();
        // The loop runs from the end because the NodeList is live. Removing a node shifts the
        // index of every later sibling, and going forwards would skip nodes.
        for (int i = nodes.getLength() - 1; i >= 0; i--) {
            Node child = nodes.item(i);
            // Only whitespace-only text nodes are removed. Other nodes, including text with
            // content, are searched recursively.
            if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty()) {
                node.removeChild(child);
            } else {
                removeWhitespaceText(child);
            }
        }
    }
}
