package com.jalvilia.rapiddeploy.domain.xml.dictionary;

/**
 * The kind of value a data dictionary entry holds.
 */
public enum EntryType {
    /**
     * The only kind: every entry value is held as text.
     */
    STRING
}
