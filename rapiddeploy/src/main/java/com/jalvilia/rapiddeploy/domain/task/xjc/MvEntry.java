/*
 * An orchestration task entry as XML: the name and kind are attributes and the value is the
 * element text. Equality and hashing cover all three fields.
 */
package com.jalvilia.rapiddeploy.domain.task.xjc;

import java.io.Serializable;
import java.util.Objects;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlValue;

/**
 * An entry (variable, property or XPath) handed to an orchestration task.
 */
public class MvEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(required = true)
    private String name;

    @XmlAttribute
    private MvEntryType type;

    @XmlValue
    private String value;

    public void setName(String name) {
        this.name = name;
    }

    public void setType(MvEntryType type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MvEntry)) {
            return false;
        }
        MvEntry other = (MvEntry) obj;
        // Name and value are compared null-safely and the enum type by identity, so an entry with
        // no type equals another only when that one has none too. Same name and value with
        // VARIABLE versus PROPERTY are not equal.
        return Objects.equals(name, other.name) && type == other.type && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields equals compares, so equal entries share a hash code.
        return Objects.hash(name, type, value);
    }
}
