/*
 * Re-indents XML text. The text is parsed with XMLUtils.parse, whitespace-only text is stripped,
 * and the DOM is serialized again with an indent of four, after an XML declaration written by
 * hand. Text that cannot be parsed raises the RapidDeployException from XMLUtils.parse.
 */
package com.jalvilia.rapiddeploy.utilities.xml;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

/**
 * Pretty-prints XML text, indenting each element by four spaces.
 */
public final class XmlFormatter {

    private XmlFormatter() {
    }

    public static String format(String xml) {
        Document document = XMLUtils.parse(xml);
        // Old indentation text nodes are removed first, otherwise the transformer's line breaks
        // would be added to them and blank lines would pile up.
        XMLUtils.removeWhitespaceText(document);
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // Extension key read by the JDK's built-in transformer, which sets the number of
            // spaces for each level.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            // The declaration keeps the source's declared encoding, or uses UTF-8 when it declares
            // none. The result is a String, so this is only a label and not how any bytes are
            // encoded.
            String encoding = document.getXmlEncoding() != null ? document.getXmlEncoding() : "UTF-8";
            StringWriter writer = new StringWriter();
            // Written by hand, with the transformer's own declaration switched off above, so the
            // declaration is always present and ends with a line break before the root element.
            writer.append("<?xml version=\"1.0\" encoding=\"").append(encoding).append("\"?>\n");
            transformer.transform(new DOMSource(document), new StreamResult(writer));
            return writer.toString();
        } catch (TransformerException e) {
            throw new RapidDeployException("Could not format XML: " + e.getMessage(), e);
        }
    }
}
