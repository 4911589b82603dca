/*
 * Works with JAR manifests in two directions. It builds an Ant Manifest from a map of main
 * attributes for packaging. It also scans the manifests visible to a class loader for the one
 * whose Implementation-Title contains rapiddeploy, ignoring case, and returns that manifest's main
 * attributes as strings. Both methods keep no state; the log field only records read failures.
 */
package com.jalvilia.rapiddeploy.utilities.config;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.taskdefs.Manifest;
import org.apache.tools.ant.taskdefs.ManifestException;

/**
 * Builds package manifests and reads the RapidDeploy build manifest.
 */
public final class ManifestUtil {

    private static final Log log = LogFactory.getLog(ManifestUtil.class);

    private ManifestUtil() {
    }

    /** The default Ant manifest with the given main attributes added. */
    public static Manifest createAntStyleManifestForJar(HashMap<String, String> entries) throws ManifestException {
        // Starts from Ant's default manifest so its standard main attributes are present before
        // the given ones are added.
        Manifest manifest = Manifest.getDefaultManifest();
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            // Entries with a null value are skipped rather than written. The order of added
            // attributes follows HashMap iteration and is not fixed.
            if (entry.getValue() != null) {
                manifest.addConfiguredAttribute(new Manifest.Attribute(entry.getKey(), entry.getValue()));
            }
        }
        return manifest;
    }

    /**
     * The main attributes of the first manifest of the class loader whose Implementation-Title names
     * RapidDeploy; an empty map when there is none.
     */
    public static Map<String, String> getManifestDetails(ClassLoader classLoader) {
        Map<String, String> details = new HashMap<>();
        try {
            // Every META-INF/MANIFEST.MF the loader can reach is returned, so unrelated JARs are
            // opened and skipped until a title matches.
            Enumeration<URL> manifests = classLoader.getResources("META-INF/MANIFEST.MF");
            while (manifests.hasMoreElements()) {
                URL url = manifests.nextElement();
                try (InputStream in = url.openStream()) {
                    Attributes attributes = new java.util.jar.Manifest(in).getMainAttributes();
                    String title = attributes.getValue(Attributes.Name.IMPLEMENTATION_TITLE);
                    if (title != null && title.toLowerCase().contains("rapiddeploy")) {
                        for (Map.Entry<Object, Object> entry : attributes.entrySet()) {
                            // Keys are the attribute names as written in the manifest, for example
                            // Implementation-Version.
                            details.put(entry.getKey().toString(), String.valueOf(entry.getValue()));
                        }
                        break;
                    }
                }
            }
        } catch (IOException e) {
            // An IOException from getResources or from reading any manifest ends the whole scan.
            // Later manifests are never looked at, and the map is returned as built so far.
            log.warn("Could not read the manifest details: " + e.getMessage(), e);
        }
        return details;
    }
}
