/*
 * Holds one server environment property for XML export: the key is written as an attribute and the
 * value as the element's text, both read straight from the fields.
 */
package com.jalvilia.rapiddeploy.domain.deploy.xml;

import java.io.Serializable;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlValue;

import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;

/**
 * A server environment variable, as exported.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlEnvironmentProperty implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlAttribute
    private String key;

    @XmlValue
    private String value;

    /**
     * No-argument constructor that JAXB uses to create the object when reading XML.
     */
    public XmlEnvironmentProperty() {
    }

    /**
     * Copies the key and value of the given property; a null property throws NullPointerException.
     */
    public XmlEnvironmentProperty(EnvironmentProperty property) {
        this.key = property.getKey();
        this.value = property.getValue();
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
