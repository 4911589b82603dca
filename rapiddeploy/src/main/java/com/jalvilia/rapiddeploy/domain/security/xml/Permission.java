/*
 * Defines one right as JAXB XML attributes: id, display name, category and the two scope flags.
 * There are no setters, so instances built in code do not change after construction. JAXB fills
 * the fields directly, using the protected constructor and field access. Equality and hashing use
 * the id alone.
 */
package com.jalvilia.rapiddeploy.domain.security.xml;

import java.io.Serializable;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * A right that roles grant. checkProject: it is only granted on the projects of the role's project groups;
 * checkType: only on environments of the role's environment types (unless the role is global).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Permission implements Serializable {

    private static final long serialVersionUID = 2299017451616103046L;

    /**
     * Groups permissions for display. The constructor argument is the label, while JAXB writes the
     * constant's name to XML.
     */
    public enum Category {
        PROJECT("Projects"), RESOURCES("Resources"), JOB("Jobs"), SECURITY("Security"), MISC("Miscellaneous");

        private final String name;

        Category(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    @XmlAttribute
    private String id;

    @XmlAttribute
    private String name;

    @XmlAttribute
    private Category category;

    @XmlAttribute
    private boolean checkProject;

    @XmlAttribute
    private boolean checkType;

    /**
     * Used by JAXB when it reads a document.
     */
    protected Permission() {
    }

    public Permission(String id, String name, Category category, boolean checkProject, boolean checkType) {
        this.id = id;
        this.name = name;
        this.category = category;
        this.checkProject = checkProject;
        this.checkType = checkType;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Category getCategory() {
        return category;
    }

    public boolean isCheckProject() {
        return checkProject;
    }

    public boolean isCheckType() {
        return checkType;
    }

    /**
     * Equal by id alone; the name, category and flags are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof Permission && id != null && id.equals(((Permission) obj).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "Permission [id=" + id + ", name=" + name + ", category=" + category + "]";
    }
}
