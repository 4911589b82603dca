package com.jalvilia.rapiddeploy.domain.orchestration;

import com.jalvilia.rapiddeploy.domain.task.xjc.MvBatchDefinition;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

import org.apache.commons.io.FileUtils;

/**
 * A project's orchestration (batch definition) as read from and written to its orchestration file.
 */
public class BatchDefinition extends MvBatchDefinition {

    private static final long serialVersionUID = 1L;

    private static final QName ROOT = new QName("batchDefinition");

    private static JAXBContext context;

    public static BatchDefinition newInstance(String xml) throws JAXBException {
        return newInstance(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    public static BatchDefinition newInstance(InputStream in) throws JAXBException {
        return getContext().createUnmarshaller().unmarshal(new StreamSource(in), BatchDefinition.class).getValue();
    }

    public void generateXml(OutputStream os) throws JAXBException {
        Marshaller marshaller = getContext().createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        marshaller.setProperty(Marshaller.JAXB_ENCODING, StandardCharsets.UTF_8.name());
        marshaller.marshal(new JAXBElement<>(ROOT, BatchDefinition.class, this), os);
    }

    public void generateFile(File file) throws JAXBException, IOException {
        try (OutputStream os = FileUtils.openOutputStream(file)) {
            generateXml(os);
        }
    }

    private static synchronized JAXBContext getContext() throws JAXBException {
        if (context == null) {
            context = JAXBContext.newInstance(BatchDefinition.class);
        }
        return context;
    }
}
