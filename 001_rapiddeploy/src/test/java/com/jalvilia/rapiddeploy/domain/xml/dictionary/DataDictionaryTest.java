package com.jalvilia.rapiddeploy.domain.xml.dictionary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataDictionaryTest {

    @TempDir
    Path dir;

    @Test
    void fileReadsBackTheSame() {
        DataDictionary dictionary = DataDictionary.createNew(dir.toString());
        dictionary.addProject("P1");
        dictionary.addTarget("srv.env.app");
        DictionaryEntry host = dictionary.addEntry("@@HOST@@", "localhost", EntryType.STRING, false, "host name");
        host.setValue("prod-host", "srv.env.app");
        DictionaryEntry pwd = dictionary.addEntry("@@PWD@@", null, "ext-secret", EntryType.STRING, true, true, null, null);
        pwd.setExternalValue("target-secret", "srv.env.app");
        dictionary.writeFile();

        DataDictionary loaded = DataDictionary.load(dir.toString());
        assertEquals(new File(dir.toFile(), DataDictionary.FILE_NAME).getPath(), loaded.getFilePath());
        assertEquals(dictionary.toString(), loaded.toString());
        assertTrue(loaded.getEntry("@@PWD@@").similar(pwd));
    }

    @Test
    void targetValuesFallBackToDefaultAndSecretsAreMasked() {
        DataDictionary dictionary = new DataDictionary();
        DictionaryEntry pwd = dictionary.addEntry("@@PWD@@", "secret", EntryType.STRING, true, null);
        DictionaryEntry url = dictionary.addEntry("@@URL@@", "db://user:@@PWD@@@host", EntryType.STRING, false, null);
        pwd.setValue("prod-secret", "prod");

        assertEquals("secret", pwd.getValue("test"));
        assertEquals("prod-secret", pwd.getValue("prod"));
        dictionary.registerMaskedValues("prod");
        String populated = url.getPopulatedValue("prod");
        assertEquals("db://user:prod-secret@host", populated);
        assertEquals("db://user:********@host", DictionaryEntry.toSafeLog(url, populated, "prod"));
        assertTrue(pwd.removeValue("prod"));
        assertEquals("secret", pwd.getValue("prod"));
    }
}
