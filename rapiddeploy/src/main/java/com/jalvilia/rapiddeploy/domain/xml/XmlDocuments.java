/*
 * File access for the JAXB documents. read checks the file and then unmarshals it through
 * XMLFileToObjectReader, and write marshals through ObjectToXMLFileWriter. Both turn checked parse
 * and IO failures into an unchecked RapidDeployException that keeps the cause.
 */
package com.jalvilia.rapiddeploy.domain.xml;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.exceptions.XMLToObjectException;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;

import java.io.File;
import java.io.IOException;

/**
 * Reads and writes the JAXB documents of this package as files, failing with a {@link RapidDeployException}.
 */
public final class XmlDocuments {

    private XmlDocuments() {
    }

    public static <T> T read(Class<T> type, File file) {
        // Checked first, so a missing file, a directory or an unreadable file fails with its
        // absolute path in the message rather than with a parser error.
        if (!file.isFile() || !file.canRead()) {
            throw new RapidDeployException("File [" + file.getAbsolutePath() + "] does not exist or cannot be read.");
        }
        try {
            return XMLFileToObjectReader.xmlToObject(type, file);
        } catch (XMLToObjectException e) {
            // Reuses the parser's message and keeps the original exception as the cause.
            throw new RapidDeployException(e.getMessage(), e);
        }
    }

    public static void write(Object document, File file) {
        try {
            ObjectToXMLFileWriter.objectToXml(document, file);
        } catch (IOException e) {
            throw new RapidDeployException(e.getMessage(), e);
        }
    }
}
