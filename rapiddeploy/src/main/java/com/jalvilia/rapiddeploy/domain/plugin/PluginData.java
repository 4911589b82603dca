package com.jalvilia.rapiddeploy.domain.plugin;

import com.jalvilia.rapiddeploy.domain.plugin.template.PluginTemplateSection;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The dynamic data of a plugin (its ui-plugin.xml, or the values stored for a server, project or resource):
 * its fields and the sections of fields.
 */
@XmlRootElement(name = "pluginData")
@XmlAccessorType(XmlAccessType.FIELD)
public class PluginData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String displayName;
    private String version;
    private String panelTitle;

    /**
     * Each field and each section is written as its own "field" or "section" element, with no
     * wrapper element.
     */
    @XmlElement(name = "field")
    private List<DynamicField> fields = new ArrayList<>();

    @XmlElement(name = "section")
    private List<PluginTemplateSection> sections = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setPanelTitle(String panelTitle) {
        this.panelTitle = panelTitle;
    }

    public List<DynamicField> getFields() {
        return fields;
    }

    public void setFields(List<DynamicField> fields) {
        this.fields = fields;
    }

    public List<PluginTemplateSection> getSections() {
        return sections;
    }

    /**
     * Sets the value of the fields with this key (in the fields and the sections);
     * adds a text field with this key when there is none.
     */
    public void setFieldValue(String fieldKey, String fieldValue) {
        // Searches the data's own fields and all nested sections, so every field with the key is
        // updated, duplicates included.
        Collection<DynamicField> found = DynamicFieldHelper.findDynamicFields(this, fieldKey);
        if (found.isEmpty()) {
            // The list can be null after setFields(null).
            if (fields == null) {
                fields = new ArrayList<>();
            }
            // A new field goes only into the top-level fields, as TEXT with no label or other
            // display settings.
            fields.add(new DynamicField(fieldKey, fieldValue));
            return;
        }
        for (DynamicField field : found) {
            field.setFieldValue(fieldValue);
        }
    }
}
