package com.jalvilia.rapiddeploy.utilities.xml;

import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.transform.stream.StreamSource;

import jakarta.xml.bind.JAXBException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.jalvilia.rapiddeploy.exceptions.XMLToObjectException;

/**
 * Reads objects from XML with JAXB (any root element name), or from java.beans.XMLEncoder files.
 */
public final class XMLFileToObjectReader {

    private static final Log log = LogFactory.getLog(XMLFileToObjectReader.class);

    private XMLFileToObjectReader() {
    }

    /** The object the XML holds; null when the XML is blank or cannot be read. */
    public static <T> T xmlToObject(Class<T> type, String xml) {
        try {
            // throwOnError is true so the failure is caught here and logged once, as a warning.
            return xmlToObject(type, xml, true);
        } catch (XMLToObjectException e) {
            log.warn(e.getMessage());
            return null;
        }
    }

    /** The object the XML holds; null when the XML is blank. A read failure throws only if throwOnError. */
    public static <T> T xmlToObject(Class<T> type, String xml, boolean throwOnError) throws XMLToObjectException {
        // Null, empty or whitespace-only XML gives null without a parse.
        if (xml == null || xml.isBlank()) {
            return null;
        }
        try {
            // unmarshal(source, type) binds by type, so the root element may have any name.
            return unmarshal(type, new StreamSource(new StringReader(xml)));
        } catch (JAXBException | RuntimeException e) {
            String message = "Could not read " + type.getName() + " from XML: " + describe(e);
            if (throwOnError) {
                throw new XMLToObjectException(message);
            }
            log.warn(message);
            return null;
        }
    }

    public static <T> T xmlToObject(Class<T> type, File file) throws XMLToObjectException {
        try {
            // There is no blank check for files: an empty or unreadable file always throws.
            return unmarshal(type, new StreamSource(file));
        } catch (JAXBException | RuntimeException e) {
            throw new XMLToObjectException("Could not read " + type.getName() + " from " + file + ": " + describe(e));
        }
    }

    /** The object of a file written by java.beans.XMLEncoder. */
    public static <T> T XMLDecode(Class<T> type, File file) throws IOException {
        // A null exception listener gives XMLDecoder's default one. Classes named in the file are
        // resolved through type's class loader.
        try (XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(new FileInputStream(file)), null, null,
                type.getClassLoader())) {
            // Throws ClassCastException if the file holds an object of another type.
            return type.cast(decoder.readObject());
        }
    }

    private static <T> T unmarshal(Class<T> type, StreamSource source) throws JAXBException {
        // Shares ObjectToXMLFileWriter's context cache, so each class gets one context for both
        // directions.
        return ObjectToXMLFileWriter.context(type).createUnmarshaller().unmarshal(source, type).getValue();
    }

    private static String describe(Exception e) {
        // JAXB often puts the parser's own message in the linked exception, and that message names
        // the actual problem.
        Throwable cause = e instanceof JAXBException && ((JAXBException) e).getLinkedException() != null
                ? ((JAXBException) e).getLinkedException() : e;
        return cause.getMessage() != null ? cause.getMessage() : cause.toString();
    }
}
