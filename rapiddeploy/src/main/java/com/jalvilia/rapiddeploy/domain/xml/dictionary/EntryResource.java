/*
 * Stores one target's override for a dictionary entry: its own value, an external value and a flag
 * that chooses between them. DictionaryEntry reads these when it resolves the value for that
 * target. The value and flag setters are package-private, so only code in this package changes
 * them, while the external value setter is public.
 */
package com.jalvilia.rapiddeploy.domain.xml.dictionary;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;

import java.io.Serializable;
import java.util.Objects;

/**
 * The value of a data dictionary entry for one target (id): its own value, the value an external dictionary resource
 * gives, and which of the two is used.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class EntryResource implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlAttribute
    private String id;
    @XmlAttribute
    private boolean external;
    private String value;
    private String externalValue;

    EntryResource() {
    }

    EntryResource(String id) {
        this.id = id;
    }

    /**
     * Copies all four fields; setResources uses it, so a dictionary never shares resource objects
     * with the caller's collection.
     */
    EntryResource(EntryResource other) {
        this.id = other.id;
        this.external = other.external;
        this.value = other.value;
        this.externalValue = other.externalValue;
    }

    public String getId() {
        return id;
    }

    public boolean isExternal() {
        return external;
    }

    void setExternal(boolean external) {
        this.external = external;
    }

    public String getValue() {
        return value;
    }

    void setValue(String value) {
        this.value = value;
    }

    public String getExternalValue() {
        return externalValue;
    }

    public void setExternalValue(String externalValue) {
        this.externalValue = externalValue;
    }

    /**
     * Compares every field; a null other is never similar, which is how DictionaryEntry.similar
     * detects a target that is missing on the other side.
     */
    boolean similar(EntryResource other) {
        return other != null && Objects.equals(id, other.id) && external == other.external
                && Objects.equals(value, other.value) && Objects.equals(externalValue, other.externalValue);
    }
}
