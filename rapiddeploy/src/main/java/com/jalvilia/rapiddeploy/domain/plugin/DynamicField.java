/*
 * Bean for one plugin data field. JAXB binds its fields directly, so attributes with no getter
 * here, such as label, tool tip, help text and style, still go to and come from XML. A new field
 * has an empty value and type TEXT.
 */
package com.jalvilia.rapiddeploy.domain.plugin;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import java.io.Serializable;

/**
 * One field of a plugin's data: its key, its value and how the page shows it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DynamicField implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Decides how the page renders the field; listOfChoices supplies the options of SELECTONE.
     */
    public enum Type {
        TEXT, TEXTAREA, SECRET, CHECKONE, SELECTONE
    }

    private String fieldKey;
    /**
     * Empty rather than null by default, though the two-argument constructor and the setter can
     * still store null.
     */
    private String fieldValue = "";
    private Type type = Type.TEXT;
    /**
     * No setter here; with field access JAXB fills it from the XML.
     */
    private String classType;
    private String label;
    private String headerTitle;
    private String toolTipText;
    private String helpText;
    private String style;
    /** comma separated choices of a SELECTONE field */
    private String listOfChoices;

    public DynamicField() {
    }

    /**
     * Keeps every display attribute unset and the type TEXT; PluginData.setFieldValue uses it to
     * add a missing field.
     */
    public DynamicField(String fieldKey, String fieldValue) {
        this.fieldKey = fieldKey;
        this.fieldValue = fieldValue;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getClassType() {
        return classType;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getHeaderTitle() {
        return headerTitle;
    }

    public void setHeaderTitle(String headerTitle) {
        this.headerTitle = headerTitle;
    }

    public void setToolTipText(String toolTipText) {
        this.toolTipText = toolTipText;
    }

    public void setHelpText(String helpText) {
        this.helpText = helpText;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public String getListOfChoices() {
        return listOfChoices;
    }

    public void setListOfChoices(String listOfChoices) {
        this.listOfChoices = listOfChoices;
    }
}
