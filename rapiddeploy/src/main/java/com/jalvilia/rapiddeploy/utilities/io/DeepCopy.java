package com.jalvilia.rapiddeploy.utilities.io;

import java.io.Serializable;

import org.apache.commons.lang3.SerializationException;
import org.apache.commons.lang3.SerializationUtils;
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
        // Null copies to null.
        if (object == null) {
            return null;
        }
        // Only the top object is checked. A non-serializable object deeper in the graph surfaces
        // as the SerializationException below.
        if (!(object instanceof Serializable)) {
            throw new IllegalStateException("Could not copy " + object.getClass().getName() + ": it is not Serializable");
        }
        try {
            return (T) SerializationUtils.clone((Serializable) object);
        } catch (SerializationException e) {
            throw new IllegalStateException("Could not copy " + object.getClass().getName() + ": " + e.getMessage(), e);
        }
    }

    /** A deep copy of the object, or null if it cannot be copied. */
    public static Object copyQuietly(Object object) {
        try {
            return copy(object);
        } catch (IllegalStateException e) {
            log.warn(e.getMessage());
            // Null here also results from a null input, so callers cannot tell a failed copy from
            // a null one.
            return null;
        }
    }
}
