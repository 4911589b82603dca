package com.jalvilia.rapiddeploy.domain.xml.dictionary;

public class DataDictionary {
}
