package com.jalvilia.rapiddeploy.domain.xml;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

import java.io.File;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads and writes the JAXB documents of this package as files in the RapidDeploy home folder or elsewhere.
 */
public final class XmlDocuments {

    private static final Map<Class<?>, JAXBContext> CONTEXTS = new ConcurrentHashMap<>();

    private XmlDocuments() {
    }

    /** The RapidDeploy home folder (the MV_HOME system property, else the working directory). */
    public static String home() {
        return System.getProperty("MV_HOME", System.getProperty("user.dir"));
    }

    public static <T> T read(Class<T> type, File file) {
        if (!file.isFile() || !file.canRead()) {
            throw new RapidDeployException("File [" + file.getAbsolutePath() + "] does not exist or cannot be read.");
        }
        try {
            return type.cast(context(type).createUnmarshaller().unmarshal(file));
        } catch (JAXBException | RuntimeException e) {
            throw new RapidDeployException("File [" + file.getAbsolutePath() + "] could not be read: " + e.getMessage(), e);
        }
    }

    public static void write(Object document, File file) {
        try {
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            marshaller(document).marshal(document, file);
        } catch (JAXBException | RuntimeException e) {
            throw new RapidDeployException("File [" + file.getAbsolutePath() + "] could not be written: " + e.getMessage(), e);
        }
    }

    public static String toXml(Object document) {
        try {
            StringWriter writer = new StringWriter();
            marshaller(document).marshal(document, writer);
            return writer.toString();
        } catch (JAXBException e) {
            throw new RapidDeployException(e.getMessage(), e);
        }
    }

    private static Marshaller marshaller(Object document) throws JAXBException {
        Marshaller marshaller = context(document.getClass()).createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
        return marshaller;
    }

    private static JAXBContext context(Class<?> type) throws JAXBException {
        JAXBContext context = CONTEXTS.get(type);
        if (context == null) {
            context = JAXBContext.newInstance(type);
            CONTEXTS.put(type, context);
        }
        return context;
    }
}
