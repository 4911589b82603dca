/*
 * Keeps the plugins found at start and answers lookups by type, name and version. initPlugins puts
 * the plugin jars on the class path, loads every IPluginFunction service through ServiceLoader,
 * and swaps the finished list in. Each query then goes through find, which filters that list and
 * returns fresh instances made with the no-argument constructor, so callers never share the loaded
 * objects. Where one plugin is wanted, newest picks the highest version by Version.compareTo.
 */
package com.jalvilia.rapiddeploy.service.plugin;

import com.jalvilia.rapiddeploy.domain.plugin.IPluginFunction;
import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.domain.plugin.PluginDataSet;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.domain.plugin.ProjectPlugin;
import com.jalvilia.rapiddeploy.domain.plugin.ProjectPlugins;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.utilities.lang.ClasspathUtils;
import com.jalvilia.rapiddeploy.utilities.versioning.Version;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Named;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The plugins: loaded at start from the plugin directories of the home folder (PluginServiceHelper) and
 * from the class path, as the IPluginFunction services their jars declare. Each lookup hands out a new
 * instance, ready to be initialised.
 */
@Named("pluginService")
public class PluginServiceImpl implements IPluginService {

    private static final Log log = LogFactory.getLog(PluginServiceImpl.class);

    /**
     * Replaced whole by initPlugins rather than changed in place; volatile makes a reader see
     * either the old or the new complete list.
     */
    private volatile List<IPluginFunction> plugins = new ArrayList<IPluginFunction>();

    @PostConstruct
    @Override
    public void initPlugins() {
        ClassLoader classLoader = PluginServiceImpl.class.getClassLoader();
        PluginServiceHelper.addPluginJarsToClasspath(classLoader);
        List<IPluginFunction> loaded = new ArrayList<IPluginFunction>();
        // The loader from ClasspathUtils is the one through which the added plugin jars are
        // reachable, so their services are found as well as those on the class path.
        for (IPluginFunction plugin : ServiceLoader.load(IPluginFunction.class, ClasspathUtils.getClassLoader(classLoader))) {
            log.info("Plugin loaded: " + plugin.getPluginName() + " (" + plugin.getPluginType() + " " + plugin.getPluginVersion() + ")");
            loaded.add(plugin);
        }
        plugins = loaded;
    }

    @Override
    public Iterator<IPluginFunction> getPlugins() {
        // Each call builds a new list of new instances, so the iterator reflects the plugins at
        // the time of the call.
        return find(null, null, null).iterator();
    }

    @Override
    public List<IPluginFunction> getPluginsByType(PluginType pluginType) {
        return find(null, pluginType, null);
    }

    @Override
    public IPluginFunction getDefaultPluginByType(PluginType pluginType) {
        List<IPluginFunction> found = find(null, pluginType, null);
        for (IPluginFunction plugin : found) {
            if (plugin.isDefaultSelected()) {
                return plugin;
            }
        }
        // When no plugin is marked default selected, the first match in load order wins; no match
        // gives null.
        return found.isEmpty() ? null : found.get(0);
    }

    @Override
    public IPluginFunction getPluginByName(String name) {
        // Several versions may share a name; the highest is returned, or null when none matches.
        return newest(find(name, null, null));
    }

    @Override
    public List<IPluginFunction> getPluginsByNameAndType(String name, PluginType type) {
        return find(name, type, null);
    }

    @Override
    public IPluginFunction getPluginByNameAndTypeAndVersion(String name, PluginType type, String version) {
        return newest(find(name, type, version));
    }

    @Override
    public IPluginFunction findPluginByTypeAndData(String pluginType, String xmlString) {
        PluginData pluginData = XMLFileToObjectReader.xmlToObject(PluginData.class, xmlString);
        // A null result from the XML reader gives null; PluginType.valueOf throws
        // IllegalArgumentException for a type name that is not one of its constants.
        return pluginData == null ? null : newest(find(pluginData.getName(), PluginType.valueOf(pluginType), null));
    }

    /**
     * @return a plugin of the type newer than the active one of that type the data set holds, else null
     */
    @Override
    public IPluginFunction upgradePluginByTypeAndData(PluginType pluginType, PluginDataSet fromXML) {
        ProjectPlugins projectPlugins = XMLFileToObjectReader.xmlToObject(ProjectPlugins.class, fromXML.getPluginData());
        if (projectPlugins != null && projectPlugins.getProjectPlugins() != null) {
            for (ProjectPlugin stored : projectPlugins.getProjectPlugins()) {
                // Only active entries of the requested type count, and the first one whose newest
                // installed version is higher wins; e.g. stored 1.0 with installed 1.2 returns the
                // 1.2 plugin, while installed 1.0 gives nothing.
                if (stored.isActive() && stored.getPluginType() == pluginType) {
                    IPluginFunction installed = newest(find(stored.getPluginName(), pluginType, null));
                    if (installed != null && Version.compareTo(installed.getPluginVersion(), stored.getPluginVersion()) > 0) {
                        return installed;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public List<IPluginFunction> getPluginsFromFile(File file) {
        List<IPluginFunction> found = new ArrayList<IPluginFunction>();
        for (IPluginFunction plugin : plugins) {
            try {
                // The code source location is the jar or folder the plugin class was loaded from;
                // a missing code source or a bad URI is logged at debug level and that plugin is
                // skipped.
                File location = new File(plugin.getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
                if (location.getAbsoluteFile().equals(file.getAbsoluteFile())) {
                    found.add(newInstance(plugin));
                }
            } catch (URISyntaxException | RuntimeException e) {
                log.debug(e.getMessage(), e);
            }
        }
        return found;
    }

    private List<IPluginFunction> find(String name, PluginType type, String version) {
        List<IPluginFunction> found = new ArrayList<IPluginFunction>();
        for (IPluginFunction plugin : plugins) {
            // A null argument matches every plugin; versions must match as exact strings, so 1.0
            // does not find 1.0.0.
            if ((type == null || type == plugin.getPluginType())
                    && (name == null || PluginServiceHelper.comparePluginNames(name, plugin.getPluginName()))
                    && (version == null || version.equals(plugin.getPluginVersion()))) {
                found.add(newInstance(plugin));
            }
        }
        return found;
    }

    private IPluginFunction newest(List<IPluginFunction> found) {
        IPluginFunction newest = null;
        for (IPluginFunction plugin : found) {
            // The comparison is strictly greater, so among equal versions the first in load order
            // is kept.
            if (newest == null || Version.compareTo(plugin.getPluginVersion(), newest.getPluginVersion()) > 0) {
                newest = plugin;
            }
        }
        return newest;
    }

    private IPluginFunction newInstance(IPluginFunction plugin) {
        try {
            // Needs a no-argument constructor; a plugin without one, or one whose constructor
            // throws, fails the whole lookup with RapidDeployException.
            return plugin.getClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RapidDeployException("Plugin [" + plugin.getPluginName() + "] cannot be instantiated.", e);
        }
    }
}
