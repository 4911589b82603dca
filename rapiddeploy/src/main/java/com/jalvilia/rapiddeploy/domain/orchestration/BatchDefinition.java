/*
 * Turns orchestration XML into a BatchDefinition and back: both readers end in the string form,
 * and writing goes through a String, either as UTF-8 bytes to a stream or straight to a file.
 */
package com.jalvilia.rapiddeploy.domain.orchestration;

import com.jalvilia.rapiddeploy.domain.task.xjc.MvBatchDefinition;
import com.jalvilia.rapiddeploy.exceptions.XMLToObjectException;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * A project's orchestration (batch definition) as read from and written to its orchestration file.
 */
public class BatchDefinition extends MvBatchDefinition {

    private static final long serialVersionUID = 1L;

    public static BatchDefinition newInstance(String xml) throws XMLToObjectException {
        BatchDefinition batchDefinition = XMLFileToObjectReader.xmlToObject(BatchDefinition.class, xml, true);
        // A null result from the reader becomes an exception, so neither newInstance ever returns
        // null.
        if (batchDefinition == null) {
            throw new XMLToObjectException("The orchestration XML is empty.");
        }
        return batchDefinition;
    }

    public static BatchDefinition newInstance(InputStream in) throws IOException, XMLToObjectException {
        // The whole stream is read into memory as UTF-8 and is left open for the caller.
        return newInstance(IOUtils.toString(in, StandardCharsets.UTF_8));
    }

    public void generateXml(OutputStream os) throws IOException {
        // The output stream is neither flushed nor closed here.
        os.write(ObjectToXMLFileWriter.objectToXml(this).getBytes(StandardCharsets.UTF_8));
    }

    public void generateFile(File file) throws IOException {
        ObjectToXMLFileWriter.objectToXml(this, file);
    }
}
