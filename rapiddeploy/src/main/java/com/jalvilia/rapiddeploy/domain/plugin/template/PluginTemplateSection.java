/*
 * Holds one section of a plugin template tree. JAXB maps each field element and each nested
 * section element into two lists, so sections nest to any depth. Both lists start empty and have
 * no setters; callers change them through the getters.
 */
package com.jalvilia.rapiddeploy.domain.plugin.template;

import com.jalvilia.rapiddeploy.domain.plugin.DynamicField;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A section of a plugin's page: its fields and its sub-sections.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PluginTemplateSection implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "field")
    private List<DynamicField> fields = new ArrayList<>();

    @XmlElement(name = "section")
    private List<PluginTemplateSection> sections = new ArrayList<>();

    public List<DynamicField> getFields() {
        return fields;
    }

    public List<PluginTemplateSection> getSections() {
        return sections;
    }
}
