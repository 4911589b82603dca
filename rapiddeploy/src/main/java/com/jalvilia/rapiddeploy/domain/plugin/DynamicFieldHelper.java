/*
 * Searches a plugin's data tree for fields with a given key and gathers the matches into one list.
 * Any null data, list, field or section is skipped, and the result is a new list, empty when
 * nothing matches, never null.
 */
package com.jalvilia.rapiddeploy.domain.plugin;

import com.jalvilia.rapiddeploy.domain.plugin.template.PluginTemplateSection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * Finds the fields of a plugin's data.
 */
public final class DynamicFieldHelper {

    private DynamicFieldHelper() {
    }

    /**
     * The fields with this key, in the fields of the data and then in its sections (depth first).
     */
    public static Collection<DynamicField> findDynamicFields(PluginData pluginData, String fieldKey) {
        List<DynamicField> found = new ArrayList<>();
        if (pluginData != null) {
            // Data and sections both expose a fields-and-sections pair, so one recursive method
            // walks the whole tree.
            collect(pluginData.getFields(), pluginData.getSections(), fieldKey, found);
        }
        return found;
    }

    private static void collect(List<DynamicField> fields, List<PluginTemplateSection> sections, String fieldKey,
            List<DynamicField> found) {
        if (fields != null) {
            for (DynamicField field : fields) {
                // Objects.equals lets a null key match fields whose key is null.
                if (field != null && Objects.equals(fieldKey, field.getFieldKey())) {
                    found.add(field);
                }
            }
        }
        if (sections != null) {
            for (PluginTemplateSection section : sections) {
                if (section != null) {
                    collect(section.getFields(), section.getSections(), fieldKey, found);
                }
            }
        }
    }
}
