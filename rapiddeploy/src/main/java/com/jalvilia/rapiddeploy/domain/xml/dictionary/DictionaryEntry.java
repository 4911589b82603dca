package com.jalvilia.rapiddeploy.domain.xml.dictionary;

import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * A data dictionary entry: a token key with a default value (the project's base value or, when external, the value of
 * an external dictionary resource) and a value per target ({@link EntryResource}); a target without its own value uses
 * the default.
 */
@XmlRootElement(name = "entry")
@XmlAccessorType(XmlAccessType.FIELD)
public class DictionaryEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The same mask whatever the value, so the logged text shows no length.
     */
    public static final String MASK = "********";

    @XmlAttribute
    private String key;
    @XmlAttribute
    private EntryType type;
    @XmlAttribute
    private boolean encrypted;
    @XmlAttribute
    private boolean external;
    private String baseValue;
    private String externalValue;
    private String helpText;

    @XmlElementWrapper(name = "resources")
    @XmlElement(name = "resource")
    private List<EntryResource> resources = new ArrayList<>();

    /** The dictionary the entry belongs to, to populate nested tokens and mask encrypted values. */
    transient DataDictionary dictionary;

    /**
     * For JAXB; the list of resources starts empty.
     */
    DictionaryEntry() {
    }

    public DictionaryEntry(String key, String value, EntryType type, boolean encrypted, String helpText) {
        this(key, value, null, type, encrypted, false, helpText);
    }

    public DictionaryEntry(String key, String baseValue, String externalValue, EntryType type, boolean encrypted,
            boolean external, String helpText) {
        update(key, baseValue, externalValue, type, encrypted, external, helpText);
    }

    public void update(String key, String baseValue, String externalValue, EntryType type, boolean encrypted,
            boolean external, String helpText) {
        // Replaces every field, the key too; the resources stay.
        this.key = key;
        this.baseValue = baseValue;
        this.externalValue = externalValue;
        this.type = type;
        this.encrypted = encrypted;
        this.external = external;
        this.helpText = helpText;
    }

    void setResources(Collection<EntryResource> newResources) {
        // Clears first, so the targets are exactly the given ones; each gets a new EntryResource
        // rather than the caller's object.
        resources.clear();
        if (newResources != null) {
            for (EntryResource resource : newResources) {
                resources.add(new EntryResource(resource));
            }
        }
    }

    public String getKey() {
        return key;
    }

    public EntryType getType() {
        return type;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public boolean isExternal() {
        return external;
    }

    public void setExternal(boolean external) {
        this.external = external;
    }

    public String getHelpText() {
        return helpText;
    }

    public String getBaseValue() {
        return baseValue;
    }

    public String getExternalValue() {
        return externalValue;
    }

    public void removeExternalValue() {
        this.externalValue = null;
        // The flag goes too, or getValue() would return the now-null external value.
        this.external = false;
    }

    /** The default value: the external one when the entry is external, else the base value. */
    public String getValue() {
        return external ? externalValue : baseValue;
    }

    /** Sets the base value and uses it. */
    public void setValue(String value) {
        this.baseValue = value;
        // Setting the base value also switches the default back from external.
        this.external = false;
    }

    public List<EntryResource> getResources() {
        return resources;
    }

    public Set<String> getResourceIds() {
        // Sorted and without duplicates.
        Set<String> ids = new TreeSet<>();
        for (EntryResource resource : resources) {
            ids.add(resource.getId());
        }
        return ids;
    }

    public EntryResource getResource(String id) {
        for (EntryResource resource : resources) {
            if (Objects.equals(resource.getId(), id)) {
                return resource;
            }
        }
        return null;
    }

    /**
     * Creates the target on demand, so the setters add a target the entry did not have.
     */
    private EntryResource resource(String id) {
        EntryResource resource = getResource(id);
        if (resource == null) {
            resource = new EntryResource(id);
            resources.add(resource);
        }
        return resource;
    }

    public boolean removeResource(String id) {
        return resources.remove(getResource(id));
    }

    /** The value of the target: its own or external one as chosen, else the default value. */
    public String getValue(String target) {
        EntryResource resource = getResource(target);
        if (resource == null) {
            return getValue();
        }
        // A target set to external reads its own external value or, failing that, the entry's; a
        // null result falls back to the default.
        String value = resource.isExternal() ? getExternalValue(target) : resource.getValue();
        return value != null ? value : getValue();
    }

    /** Sets the target's own value; a value (not null) is then used instead of the external one. */
    public void setValue(String value, String target) {
        EntryResource resource = resource(target);
        resource.setValue(value);
        // A null value keeps the external flag, so the target may still read an external value.
        if (value != null) {
            resource.setExternal(false);
        }
    }

    /** Removes the target's own value, and the target when nothing is left for it; true when something was removed. */
    public boolean removeValue(String target) {
        EntryResource resource = getResource(target);
        if (resource == null) {
            return false;
        }
        // With no external value left the whole target goes, and the result is then true even when
        // its value was already null.
        boolean changed = resource.getValue() != null;
        resource.setValue(null);
        if (resource.getExternalValue() == null) {
            changed = resources.remove(resource);
        }
        return changed;
    }

    /** The external value of the target, else the entry's external value. */
    public String getExternalValue(String target) {
        EntryResource resource = getResource(target);
        return resource != null && resource.getExternalValue() != null ? resource.getExternalValue() : externalValue;
    }

    public void setExternalValue(String value, String target) {
        resource(target).setExternalValue(value);
    }

    public void setExternal(boolean external, String target) {
        resource(target).setExternal(external);
    }

    /** Removes the target's external value, and the target when nothing is left for it; true when there was one. */
    public boolean removeExternalValue(String target) {
        EntryResource resource = getResource(target);
        if (resource == null || resource.getExternalValue() == null) {
            return false;
        }
        resource.setExternalValue(null);
        // The flag is cleared too, so the target falls back to its own value or the default.
        resource.setExternal(false);
        if (resource.getValue() == null) {
            resources.remove(resource);
        }
        return true;
    }

    /** The target's value with the keys of the other entries of the dictionary replaced by their values. */
    public String getPopulatedValue(String target) {
        String value = getValue(target);
        if (value == null || dictionary == null) {
            return value;
        }
        // At most one pass per entry, so keys referring to each other in a cycle cannot loop
        // forever. Each pass puts in the raw values of the other keys, and a nested key is
        // replaced on the next pass. Example: A is "k2/bin", k2 is "k3", k3 is "/opt"; pass one
        // gives "k3/bin", pass two "/opt/bin", and pass three changes nothing and stops.
        for (int pass = 0; pass < dictionary.getEntries().size(); pass++) {
            String populated = value;
            for (DictionaryEntry other : dictionary.getEntries()) {
                // An entry's own key is never replaced in its own value; keys are matched as plain
                // text anywhere in the value.
                if (other != this && other.key != null && populated.contains(other.key)) {
                    String otherValue = other.getValue(target);
                    // A key with no value for the target stays in place.
                    if (otherValue != null) {
                        populated = populated.replace(other.key, otherValue);
                    }
                }
            }
            if (populated.equals(value)) {
                break;
            }
            value = populated;
        }
        return value;
    }

    /** Every value the entry holds: default, external and per target. */
    public Collection<String> getAllValues() {
        List<String> values = new ArrayList<>();
        // Order: base, external, then each target's own and external value; nulls are skipped and
        // duplicates kept.
        addIfSet(values, baseValue);
        addIfSet(values, externalValue);
        for (EntryResource resource : resources) {
            addIfSet(values, resource.getValue());
            addIfSet(values, resource.getExternalValue());
        }
        return values;
    }

    private static void addIfSet(List<String> values, String value) {
        if (value != null) {
            values.add(value);
        }
    }

    public EnvironmentProperty toProperty(String target) {
        // Takes the raw value for the target, with tokens not replaced; encrypted entries become
        // password properties.
        return new EnvironmentProperty(key, getValue(target),
                encrypted ? EnvironmentProperty.ValueFormat.PASSWORD : EnvironmentProperty.ValueFormat.PLAIN_TEXT);
    }

    /** The value as it may be logged: masked when the entry is encrypted or the value holds an encrypted value. */
    public static String toSafeLog(DictionaryEntry entry, String value, String target) {
        if (value == null) {
            return null;
        }
        // An encrypted entry hides the whole value; other values have each encrypted value of the
        // target replaced. Example: "user=x pw=s3", with s3 the value of an encrypted entry, logs
        // "user=x pw=********".
        if (entry.isEncrypted()) {
            return MASK;
        }
        String safe = value;
        if (entry.dictionary != null) {
            for (String masked : entry.dictionary.getMaskedValues(target)) {
                safe = safe.replace(masked, MASK);
            }
        }
        return safe;
    }

    /** Same key, values, flags, help text and targets. */
    public boolean similar(DictionaryEntry other) {
        if (other == null || !Objects.equals(key, other.key) || type != other.type || encrypted != other.encrypted
                || external != other.external || !Objects.equals(baseValue, other.baseValue)
                || !Objects.equals(externalValue, other.externalValue) || !Objects.equals(helpText, other.helpText)
                || resources.size() != other.resources.size()) {
            return false;
        }
        // Sizes already match, so every target needs a similar one under the same id in the other
        // entry.
        for (EntryResource resource : resources) {
            if (!resource.similar(other.getResource(resource.getId()))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        // Equal by key alone, so list remove and contains work on keys; similar gives the full
        // comparison.
        return obj instanceof DictionaryEntry && Objects.equals(key, ((DictionaryEntry) obj).key);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(key);
    }

    /** The entry as XML. */
    @Override
    public String toString() {
        return ObjectToXMLFileWriter.objectToXml(this);
    }
}
