/*
 * Models a key/value pair that is both a JPA entity and a JAXB root element, with a display format
 * that decides whether toString masks the value. The constructors and setters keep the format
 * non-null by falling back to PLAIN_TEXT, and setPasswordFormat offers a boolean view of the same
 * field. Properties are ordered by key alone, with null keys first.
 */
package com.jalvilia.rapiddeploy.domain.deploy.pojo;

import java.io.Serializable;
import java.util.Comparator;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import com.jalvilia.rapiddeploy.domain.deploy.Server;

/**
 * A key/value property: an environment variable of a server (stored), or a dictionary,
 * configuration or information property (in memory, or written as XML).
 */
@Entity
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class EnvironmentProperty implements Serializable, Comparable<EnvironmentProperty> {

    private static final long serialVersionUID = 1L;

    /** How a value is shown: as is, or hidden as a password. */
    public enum ValueFormat {
        PLAIN_TEXT, PASSWORD
    }

    /**
     * Generated by the database and marked XmlTransient, so it never appears in XML and stays null
     * for a property that was never persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @XmlTransient
    private Integer id;

    /**
     * Required in the database (nullable = false), so persisting a property with a null key fails.
     */
    @Column(name = "prop_key", nullable = false)
    private String key;

    @Column(name = "prop_value", length = 4000)
    private String value;

    /**
     * Stored by constant name. It defaults to PLAIN_TEXT for the no-argument constructor.
     */
    @Enumerated(EnumType.STRING)
    private ValueFormat valueFormat = ValueFormat.PLAIN_TEXT;

    @ManyToOne
    @XmlTransient
    private Server server;

    public EnvironmentProperty() {
    }

    public EnvironmentProperty(String key, String value) {
        this(key, value, ValueFormat.PLAIN_TEXT);
    }

    public EnvironmentProperty(String key, String value, ValueFormat valueFormat) {
        this.key = key;
        this.value = value;
        // A null format falls back to PLAIN_TEXT, so isPasswordFormat and toString never meet a
        // null format.
        this.valueFormat = valueFormat != null ? valueFormat : ValueFormat.PLAIN_TEXT;
    }

    public Integer getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * @return the value exactly as it is kept (dictionary values keep their encrypted form)
     */
    public String getRawValue() {
        // Returns the same field as getValue, with no conversion in this class.
        return value;
    }

    public ValueFormat getValueFormat() {
        return valueFormat;
    }

    public void setValueFormat(ValueFormat valueFormat) {
        this.valueFormat = valueFormat != null ? valueFormat : ValueFormat.PLAIN_TEXT;
    }

    public boolean isPasswordFormat() {
        return valueFormat == ValueFormat.PASSWORD;
    }

    public void setPasswordFormat(boolean passwordFormat) {
        // Maps the flag onto the enum: true gives PASSWORD and false gives PLAIN_TEXT.
        this.valueFormat = passwordFormat ? ValueFormat.PASSWORD : ValueFormat.PLAIN_TEXT;
    }

    public void setServer(Server server) {
        this.server = server;
    }

    /**
     * Orders properties by key.
     */
    @Override
    public int compareTo(EnvironmentProperty other) {
        // Compares keys only: a null key sorts before any other key, and two null keys are equal.
        // Values and formats are ignored, so two properties with one key compare as 0.
        return Comparator.nullsFirst(Comparator.<String>naturalOrder()).compare(key, other.key);
    }

    @Override
    public String toString() {
        // A password property with key db.pass prints as 'db.pass=********', so toString does not
        // expose its value. A plain one prints key=value, and a null value prints as 'null'.
        return key + "=" + (isPasswordFormat() ? "********" : value);
    }
}
