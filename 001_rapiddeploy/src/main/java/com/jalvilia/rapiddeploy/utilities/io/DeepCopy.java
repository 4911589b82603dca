package com.jalvilia.rapiddeploy.utilities.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Deep copies of Serializable object graphs, made by serializing and deserializing them.
 */
public final class DeepCopy {

    private static final Log log = LogFactory.getLog(DeepCopy.class);

    private DeepCopy() {
    }

    /** A deep copy of the object; fails with IllegalStateException if the graph is not serializable. */
    @SuppressWarnings("unchecked")
    public static <T> T copy(T object) {
        if (object == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(object);
            }
            ClassLoader loader = object.getClass().getClassLoader();
            try (ObjectInputStream in = new LoaderObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()), loader)) {
                return (T) in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Could not copy " + object.getClass().getName() + ": " + e.getMessage(), e);
        }
    }

    /** A deep copy of the object, or null if it cannot be copied. */
    public static Object copyQuietly(Object object) {
        try {
            return copy(object);
        } catch (IllegalStateException e) {
            log.warn(e.getMessage());
            return null;
        }
    }

    /** Resolves classes through the loader of the copied object first (plugin classes). */
    private static class LoaderObjectInputStream extends ObjectInputStream {

        private final ClassLoader loader;

        LoaderObjectInputStream(InputStream in, ClassLoader loader) throws IOException {
            super(in);
            this.loader = loader;
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            if (loader != null) {
                try {
                    return Class.forName(desc.getName(), false, loader);
                } catch (ClassNotFoundException e) {
                    // fall back to the default resolution
                }
            }
            return super.resolveClass(desc);
        }
    }
}
