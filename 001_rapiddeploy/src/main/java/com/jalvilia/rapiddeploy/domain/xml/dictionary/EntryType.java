package com.jalvilia.rapiddeploy.domain.xml.dictionary;

public enum EntryType {
    STRING
}
