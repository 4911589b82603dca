package com.jalvilia.rapiddeploy.utilities.reflect;

import com.jalvilia.rapiddeploy.utilities.lang.ClasspathUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Loads classes by name (also from the plugin jars added at runtime) and creates their instances.
 */
public class ReflectionUtils {

    private static final Log log = LogFactory.getLog(ReflectionUtils.class);

    /**
     * The class of that name, looked up in the thread's context class loader, then in the loader
     * that holds the plugin jars.
     */
    public static Class<?> getClassWithName(String className) throws ClassNotFoundException {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        // The context loader can be null. Then only the loader holding the plugin jars is tried.
        if (context != null) {
            try {
                // With initialize set to true, the class's static initializers run as soon as it
                // is found.
                return Class.forName(className, true, context);
            } catch (ClassNotFoundException e) {
                // looked up below
            }
        }
        return Class.forName(className, true, ClasspathUtils.getClassLoader(ReflectionUtils.class.getClassLoader()));
    }

    /**
     * A new instance (no-argument constructor) of the named class. When {@code quietly}, a failure
     * is logged and gives null; otherwise it is thrown.
     */
    public static Object createInstanceOfType(String className, boolean quietly) throws ReflectiveOperationException {
        try {
            // Needs a declared no-argument constructor that is accessible from here; any other
            // constructor is never tried.
            return getClassWithName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | RuntimeException e) {
            if (!quietly) {
                throw e;
            }
            log.warn("Could not create an instance of [" + className + "]: " + e.getMessage());
            return null;
        }
    }
}
