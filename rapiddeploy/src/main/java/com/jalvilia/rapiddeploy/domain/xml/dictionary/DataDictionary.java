/*
 * Holds a data dictionary that is read from and written to XML: the project names, the target
 * names and the entries, each keyed by a token. load reads the file and then points every entry
 * back at this dictionary. Entries need that link to replace nested keys and to mask secrets, and
 * add and registerMaskedValues set the same link. The add methods keep projects, targets and entry
 * keys free of repeats by returning false or null instead of adding twice. The set of masked
 * values is built for one target on demand and reused until another target is asked for.
 */
package com.jalvilia.rapiddeploy.domain.xml.dictionary;

import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.xml.XmlDocuments;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * A data dictionary (data-dictionary.xml): the projects sharing it, its targets (server.environment.application) and
 * its entries. The path name is the file, or the folder that holds data-dictionary.xml.
 */
@XmlRootElement(name = "dataDictionary")
@XmlAccessorType(XmlAccessType.FIELD)
public class DataDictionary implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Used when the path is a folder or has no .xml ending; see file.
     */
    public static final String FILE_NAME = "data-dictionary.xml";

    @XmlElementWrapper(name = "projects")
    @XmlElement(name = "project")
    private List<String> projects = new ArrayList<>();

    @XmlElementWrapper(name = "targets")
    @XmlElement(name = "target")
    private List<String> targets = new ArrayList<>();

    /**
     * There is no wrapper element, so each entry is written as an entry element directly under
     * dataDictionary.
     */
    @XmlElement(name = "entry")
    private List<DictionaryEntry> entries = new ArrayList<>();

    /**
     * Not written to XML; load, setPathName and the constructor set it, and file() turns it into
     * the actual file.
     */
    @XmlTransient
    private String pathName;

    /**
     * The target the masked-value cache belongs to; it is transient, so neither Java serialization
     * nor field-bound XML stores it.
     */
    private transient String maskedTarget;

    /**
     * The non-empty populated values of encrypted entries for maskedTarget; null until it is first
     * built.
     */
    private transient Set<String> maskedValues;

    public DataDictionary() {
    }

    public DataDictionary(String pathName) {
        this.pathName = pathName;
    }

    /**
     * The parsed XML carries no path and no back-references, so both are restored here before the
     * dictionary is returned.
     */
    public static DataDictionary load(String pathName) {
        DataDictionary dictionary = XmlDocuments.read(DataDictionary.class, file(pathName));
        dictionary.pathName = pathName;
        for (DictionaryEntry entry : dictionary.entries) {
            entry.dictionary = dictionary;
        }
        return dictionary;
    }

    /** Writes an empty dictionary under the root path and returns it. */
    public static DataDictionary createNew(String rootPath) {
        DataDictionary dictionary = new DataDictionary(rootPath);
        dictionary.writeFile();
        return dictionary;
    }

    /**
     * Example: a folder 'dd' gives dd/data-dictionary.xml; 'dd/custom.XML' that is not a folder is
     * used as is, because the ending is checked without regard to case; 'dd/custom' gives
     * dd/custom/data-dictionary.xml even when no such folder exists.
     */
    private static File file(String pathName) {
        File file = new File(pathName);
        if (file.isDirectory() || !StringUtils.endsWithIgnoreCase(pathName, ".xml")) {
            return new File(file, FILE_NAME);
        }
        return file;
    }

    public void setPathName(String pathName) {
        this.pathName = pathName;
    }

    public String getFilePath() {
        return pathName == null ? null : file(pathName).getPath();
    }

    public void writeFile() {
        // Throws for a dictionary made with the no-argument constructor when setPathName was never
        // called.
        if (pathName == null) {
            throw new RapidDeployException("The data dictionary has no file path.");
        }
        XmlDocuments.write(this, file(pathName));
    }

    /**
     * Returns the stored list itself, so edits made through it skip the duplicate check in
     * addProject.
     */
    public List<String> getProjects() {
        return projects;
    }

    public boolean hasProject(String project) {
        return projects.contains(project);
    }

    public boolean hasNotProject(String project) {
        return !hasProject(project);
    }

    public boolean addProject(String project) {
        // Returns false for a project that is already listed; otherwise it returns the result of
        // ArrayList.add, which is true.
        return !hasProject(project) && projects.add(project);
    }

    public boolean removeProject(String project) {
        return projects.remove(project);
    }

    /** A copy of the targets. */
    public List<String> getTargets() {
        return new ArrayList<>(targets);
    }

    public boolean hasTargets() {
        return !targets.isEmpty();
    }

    public boolean hasTarget(String target) {
        return targets.contains(target);
    }

    public boolean hasNotTarget(String target) {
        return !hasTarget(target);
    }

    public boolean addTarget(String target) {
        return !hasTarget(target) && targets.add(target);
    }

    public boolean removeTarget(String target) {
        // Removes only the first occurrence and returns false when the target is absent.
        return targets.remove(target);
    }

    /**
     * The live list; entries added through it get no dictionary link until registerMaskedValues or
     * load runs.
     */
    public List<DictionaryEntry> getEntries() {
        return entries;
    }

    /**
     * Scans the list in order and compares keys with Objects.equals, so null keys match each
     * other; returns null when nothing matches.
     */
    public DictionaryEntry getEntry(String key) {
        for (DictionaryEntry entry : entries) {
            if (Objects.equals(entry.getKey(), key)) {
                return entry;
            }
        }
        return null;
    }

    public boolean removeEntry(String key) {
        // When the key is missing, getEntry returns null and the list is asked to remove null,
        // which removes nothing unless the list holds a null.
        return entries.remove(getEntry(key));
    }

    /**
     * Rejects a duplicate key by returning null. It links the entry to this dictionary before
     * storing it, so populated values and masking can see the other entries.
     */
    private DictionaryEntry add(DictionaryEntry entry) {
        if (getEntry(entry.getKey()) != null) {
            return null;
        }
        entry.dictionary = this;
        entries.add(entry);
        return entry;
    }

    /** Adds an entry; null when the key is already there. */
    public DictionaryEntry addEntry(String key, String value, EntryType type, boolean encrypted, String helpText) {
        return add(new DictionaryEntry(key, value, type, encrypted, helpText));
    }

    /** Adds an entry with copies of the given target values; null when the key is already there. */
    public DictionaryEntry addEntry(String key, String baseValue, String externalValue, EntryType type, boolean encrypted,
            boolean external, String helpText, Collection<EntryResource> resources) {
        DictionaryEntry entry = add(new DictionaryEntry(key, baseValue, externalValue, type, encrypted, external, helpText));
        // Resources are copied only after the add succeeded, so a rejected duplicate leaves the
        // existing entry untouched.
        if (entry != null) {
            entry.setResources(resources);
        }
        return entry;
    }

    /** Adds an entry for the property's key with the given default value; null when the key is already there. */
    public DictionaryEntry addEntry(EnvironmentProperty property, String value) {
        // The entry is encrypted exactly when the property uses the password format, and its type
        // is STRING.
        return addEntry(property.getKey(), value, EntryType.STRING, property.isPasswordFormat(), null);
    }

    public boolean updateEntry(String key, String baseValue, String externalValue, EntryType type, boolean encrypted,
            boolean external, String helpText, Collection<EntryResource> resources) {
        // Looks up the entry with the same key it passes to update, so the key does not change
        // here; resources are replaced as a whole, and a null collection clears them.
        DictionaryEntry entry = getEntry(key);
        if (entry == null) {
            return false;
        }
        entry.update(key, baseValue, externalValue, type, encrypted, external, helpText);
        entry.setResources(resources);
        return true;
    }

    /** Sets the value of a key for a target, adding the entry (empty default) when missing. */
    public void importProperty(String key, String value, String target) {
        DictionaryEntry entry = getEntry(key);
        if (entry == null) {
            // This cannot return null, because the key was just found absent; the default value
            // stays empty and only the target gets the given value.
            entry = addEntry(key, "", EntryType.STRING, false, null);
        }
        entry.setValue(value, target);
    }

    /** Every entry as a property with its value for the target. */
    public List<EnvironmentProperty> getProperties(String target) {
        List<EnvironmentProperty> properties = new ArrayList<>();
        for (DictionaryEntry entry : entries) {
            // Uses the raw value for the target with nested keys left unreplaced, and the password
            // format for encrypted entries.
            properties.add(entry.toProperty(target));
        }
        return properties;
    }

    /** Collects the values of the encrypted entries for the target, to be masked wherever they are logged. */
    public void registerMaskedValues(String target) {
        Set<String> values = new HashSet<>();
        // Every entry is relinked first, because getPopulatedValue replaces nested keys only when
        // the entry knows its dictionary; entries added directly to the list would otherwise keep
        // their keys unexpanded.
        for (DictionaryEntry entry : entries) {
            entry.dictionary = this;
        }
        for (DictionaryEntry entry : entries) {
            if (entry.isEncrypted()) {
                // The populated value is used, so an encrypted value built from other keys is
                // masked in its final form; null and empty results are left out of the set.
                String value = entry.getPopulatedValue(target);
                if (StringUtils.isNotEmpty(value)) {
                    values.add(value);
                }
            }
        }
        this.maskedTarget = target;
        this.maskedValues = values;
    }

    Set<String> getMaskedValues(String target) {
        // Rebuilds when nothing is cached or a different target is asked for. Example: register
        // for A, then ask for B, and the set is rebuilt for B; asking for A again rebuilds it once
        // more.
        if (maskedValues == null || !Objects.equals(maskedTarget, target)) {
            registerMaskedValues(target);
        }
        return maskedValues;
    }

    /** The dictionary as XML (the content of its file). */
    @Override
    public String toString() {
        return ObjectToXMLFileWriter.objectToXml(this);
    }
}
