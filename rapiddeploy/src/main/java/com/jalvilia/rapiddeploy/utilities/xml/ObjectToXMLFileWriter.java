/*
 * Turns objects into XML with JAXB, either as a string or into a file. The public overloads end in
 * the three-argument string method or the five-argument file method, and both of those marshal
 * through createMarshaller and root. createMarshaller takes its JAXBContext from one cache keyed
 * by the object's runtime class. XMLFileToObjectReader reads through context() as well, so reading
 * and writing a class use the same cached context. The file path may first copy the existing file
 * to a timestamped backup, then creates the parent folders before marshalling.
 */
package com.jalvilia.rapiddeploy.utilities.xml;

import java.beans.Introspector;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.annotation.XmlRootElement;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

/**
 * Writes objects as XML with JAXB. A class without @XmlRootElement is written under its decapitalized
 * simple name.
 */
public final class ObjectToXMLFileWriter {

    private static final Log log = LogFactory.getLog(ObjectToXMLFileWriter.class);

    /**
     * Filled lazily by context(), one entry per concrete class, and never cleared, so each class's
     * context is built once and then reused for every marshaller and unmarshaller.
     */
    private static final Map<Class<?>, JAXBContext> CONTEXTS = new ConcurrentHashMap<>();

    private ObjectToXMLFileWriter() {
    }

    public static String objectToXml(Object object) {
        // Defaults to indented output.
        return objectToXml(object, true);
    }

    public static String objectToXml(Object object, boolean formatted) {
        return objectToXml(object, formatted, null);
    }

    /** The XML of the object; encoding names the declared encoding (null: UTF-8). */
    public static String objectToXml(Object object, boolean formatted, String encoding) {
        // A null object gives a null string instead of an exception, and JAXB is never touched.
        if (object == null) {
            return null;
        }
        StringWriter writer = new StringWriter();
        try {
            // The object is marshalled as its runtime class, so a subclass instance is written
            // with the subclass's context and mapping.
            createMarshaller(object.getClass(), formatted, encoding).marshal(root(object), writer);
        } catch (JAXBException e) {
            // The string variant reports failures unchecked, while the file variant turns the same
            // failure into an IOException.
            throw new RapidDeployException("Could not convert " + object.getClass().getName() + " to XML: " + e.getMessage(), e);
        }
        return writer.toString();
    }

    public static void objectToXml(Object object, File file) throws IOException {
        // Defaults: indented, JAXB's default encoding (no encoding given), no backup.
        objectToXml(object, file, true, null, false);
    }

    /**
     * Writes the XML of the object to the file; if backup, a non-empty existing file is first copied into
     * the folder named as the file without extension.
     */
    public static void objectToXml(Object object, File file, boolean formatted, String encoding, boolean backup)
            throws IOException {
        // A null object writes nothing, so an existing file is left exactly as it was.
        if (object == null) {
            return;
        }
        // A missing or zero-length file is not backed up. For example, /data/cfg.xml is copied to
        // /data/cfg/cfg_<date>.xml, a folder named after the file without its extension, next to
        // the original.
        if (backup && file.isFile() && file.length() > 0) {
            File backupDir = new File(FilenameUtils.removeExtension(file.getAbsolutePath()));
            File backupFile = new File(backupDir, FilenameUtils.getBaseName(file.getName()) + "_"
                    + FileServices.createDateForFileName() + "." + FilenameUtils.getExtension(file.getName()));
            FileUtils.copyFile(file, backupFile);
            log.debug("Backed up " + file + " to " + backupFile);
        }
        // getAbsoluteFile makes a bare relative name such as "out.xml" resolve to a real parent
        // (the working folder), so the folder check and creation still apply.
        if (file.getAbsoluteFile().getParentFile() != null) {
            FileUtils.forceMkdir(file.getAbsoluteFile().getParentFile());
        }
        try {
            // The backup has already been taken at this point, so a failure here leaves the backup
            // in place.
            createMarshaller(object.getClass(), formatted, encoding).marshal(root(object), file);
        } catch (JAXBException e) {
            throw new IOException("Could not write " + object.getClass().getName() + " to " + file + ": " + e.getMessage(), e);
        }
    }

    /**
     * Package-private so that XMLFileToObjectReader unmarshals with the same cached context.
     */
    static JAXBContext context(Class<?> type) throws JAXBException {
        JAXBContext context = CONTEXTS.get(type);
        if (context == null) {
            context = JAXBContext.newInstance(type);
            CONTEXTS.put(type, context);
        }
        return context;
    }

    private static Marshaller createMarshaller(Class<?> type, boolean formatted, String encoding) throws JAXBException {
        Marshaller marshaller = context(type).createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, formatted);
        // When encoding is null the property is left unset and JAXB writes its default encoding.
        if (encoding != null) {
            marshaller.setProperty(Marshaller.JAXB_ENCODING, encoding);
        }
        return marshaller;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object root(Object object) {
        Class type = object.getClass();
        if (type.isAnnotationPresent(XmlRootElement.class)) {
            return object;
        }
        return new JAXBElement(new QName(Introspector.decapitalize(type.getSimpleName())), type, object);
    }
}
