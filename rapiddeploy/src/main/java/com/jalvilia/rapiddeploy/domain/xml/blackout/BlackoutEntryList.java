/*
 * The server's blackout entries as a JAXB document. load reads blackout.xml from the home folder,
 * and add, update and remove change the list only in memory. Only writeFile saves it back, so each
 * change needs a writeFile call to persist. Entry names act as keys, and add keeps them unique.
 */
package com.jalvilia.rapiddeploy.domain.xml.blackout;

import com.jalvilia.rapiddeploy.domain.xml.XmlDocuments;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The blackout entries of the server, kept in the file blackout.xml of the home folder.
 */
@XmlRootElement(name = "blackoutEntries")
@XmlAccessorType(XmlAccessType.FIELD)
public class BlackoutEntryList implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String FILE_NAME = "blackout.xml";

    @XmlElement(name = "blackoutEntry")
    private List<BlackoutEntry> blackoutEntries = new ArrayList<>();

    public static BlackoutEntryList load() {
        // A throwaway instance supplies the file path; a missing or unreadable file ends in
        // RapidDeployException.
        return XmlDocuments.read(BlackoutEntryList.class, new File(new BlackoutEntryList().getFilePath()));
    }

    public String getFilePath() {
        // Resolved from the home folder on every call.
        return OsUtils.getMvHome() + File.separator + FILE_NAME;
    }

    public void writeFile() {
        XmlDocuments.write(this, new File(getFilePath()));
    }

    public List<BlackoutEntry> getBlackoutEntries() {
        return blackoutEntries;
    }

    public BlackoutEntry getBlackoutEntry(String name) {
        for (BlackoutEntry entry : blackoutEntries) {
            // Exact, case-sensitive match; the first entry with that name wins.
            if (entry.getName().equals(name)) {
                return entry;
            }
        }
        return null;
    }

    /** Adds a new entry; null when the name is already used. */
    public BlackoutEntry add(String name, Date startDate, Date endDate, String recurrenceValue, Date recurrenceEndDate,
            String projectGroup, String envType, boolean enabled) {
        if (getBlackoutEntry(name) != null) {
            return null;
        }
        BlackoutEntry entry = new BlackoutEntry(name, startDate, endDate, recurrenceValue, recurrenceEndDate, projectGroup,
                envType, enabled);
        blackoutEntries.add(entry);
        return entry;
    }

    public boolean update(String name, Date startDate, Date endDate, String recurrenceValue, Date recurrenceEndDate,
            String projectGroup, String envType, boolean enabled) {
        BlackoutEntry entry = getBlackoutEntry(name);
        if (entry == null) {
            return false;
        }
        // Changes the entry in place and keeps its name, so lookups and equality still find it.
        entry.update(startDate, endDate, recurrenceValue, recurrenceEndDate, projectGroup, envType, enabled);
        return true;
    }

    public boolean remove(String name) {
        // An unknown name passes null, which removes nothing from a list of added entries and
        // returns false. Because entries compare by name, a known name removes exactly that entry.
        return blackoutEntries.remove(getBlackoutEntry(name));
    }
}
