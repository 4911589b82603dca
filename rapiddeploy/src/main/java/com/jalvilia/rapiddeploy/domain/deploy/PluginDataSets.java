package com.jalvilia.rapiddeploy.domain.deploy;

import java.util.ArrayList;
import java.util.List;

import com.jalvilia.rapiddeploy.domain.plugin.IPluginFunction;
import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.domain.plugin.PluginDataSet;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.domain.plugin.ProjectPlugin;
import com.jalvilia.rapiddeploy.domain.plugin.ProjectPlugins;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;

/**
 * Reads and updates the plugins kept in the plugin data set of a server, installation or project
 * (a ProjectPlugins XML: one entry per plugin used, the active one of each type being in use).
 */
final class PluginDataSets {

    private PluginDataSets() {
    }

    /**
     * Never returns null: a null data set, content read as null, or no plugin list gives a new
     * empty list that callers may add to.
     */
    private static List<ProjectPlugin> read(PluginDataSet pluginDataSet) {
        if (pluginDataSet != null) {
            ProjectPlugins projectPlugins = XMLFileToObjectReader.xmlToObject(ProjectPlugins.class,
                    pluginDataSet.getPluginData());
            if (projectPlugins != null && projectPlugins.getProjectPlugins() != null) {
                return projectPlugins.getProjectPlugins();
            }
        }
        return new ArrayList<>();
    }

    /**
     * @return the data kept for the plugin of that name, type and version (any version when null),
     *         only an active one if activeOnly; null when there is none
     */
    static PluginData getPluginData(PluginDataSet pluginDataSet, String pluginName, PluginType pluginType,
            String pluginVersion, boolean activeOnly) {
        for (ProjectPlugin projectPlugin : read(pluginDataSet)) {
            // The first entry in stored order that matches wins. A null name matches nothing, and
            // entries without data are skipped, so a later entry can still match.
            if (projectPlugin.getPluginType() == pluginType && pluginName != null
                    && pluginName.equals(projectPlugin.getPluginName())
                    && (pluginVersion == null || pluginVersion.equals(projectPlugin.getPluginVersion()))
                    && (!activeOnly || projectPlugin.isActive()) && projectPlugin.getData() != null) {
                return projectPlugin.getData();
            }
        }
        return null;
    }

    /**
     * @return the name of the active plugin of that type, or null
     */
    static String getActivePluginName(PluginDataSet pluginDataSet, PluginType pluginType) {
        for (ProjectPlugin projectPlugin : read(pluginDataSet)) {
            // If several entries of the type are active, the first in stored order is returned.
            if (projectPlugin.getPluginType() == pluginType && projectPlugin.isActive()) {
                return projectPlugin.getPluginName();
            }
        }
        return null;
    }

    /**
     * Keeps the plugin's current data as the active plugin of its type (the other plugins of that
     * type turn inactive).
     *
     * @return the plugin data set, created when null
     */
    static PluginDataSet update(PluginDataSet pluginDataSet, IPluginFunction plugin) {
        // Callers must keep the returned set, since a new one is made when none was given.
        PluginDataSet dataSet = pluginDataSet != null ? pluginDataSet : new PluginDataSet();
        List<ProjectPlugin> projectPluginList = read(dataSet);
        ProjectPlugin entry = null;
        for (ProjectPlugin projectPlugin : projectPluginList) {
            // Entries are matched on type and name only, so an entry of another version is updated
            // in place. If several share type and name, the last one is updated.
            if (projectPlugin.getPluginType() == plugin.getPluginType()) {
                // The plugin name must not be null.
                if (plugin.getPluginName().equals(projectPlugin.getPluginName())) {
                    entry = projectPlugin;
                } else {
                    projectPlugin.setActive(false);
                }
            }
        }
        if (entry == null) {
            entry = new ProjectPlugin();
            // The class name is set only on a new entry; an existing entry keeps the one it has.
            entry.setClassname(plugin.getClass().getName());
            entry.setPluginName(plugin.getPluginName());
            entry.setPluginType(plugin.getPluginType());
            projectPluginList.add(entry);
        }
        entry.setPluginVersion(plugin.getPluginVersion());
        entry.setActive(true);
        entry.setData(plugin.getPluginData());
        ProjectPlugins projectPlugins = new ProjectPlugins();
        projectPlugins.setProjectPlugins(projectPluginList);
        // The whole list is written back, replacing the stored XML; entries of other types are
        // kept unchanged.
        dataSet.setPluginData(ObjectToXMLFileWriter.objectToXml(projectPlugins));
        return dataSet;
    }
}
