/*
 * Checks that an entry's value for a target falls back to its default when no target value is set.
 * Tokens inside another entry's value are replaced by their target values, and a masked value is
 * starred in log output.
 */
package com.jalvilia.rapiddeploy.domain.xml.dictionary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DataDictionaryTest {

    @Test
    void targetValuesFallBackToDefaultAndSecretsAreMasked() {
        DataDictionary dictionary = new DataDictionary();
        DictionaryEntry pwd = dictionary.addEntry("@@PWD@@", "secret", EntryType.STRING, true, null);
        // The URL value embeds the password token, so populating it for prod pulls in the
        // password's prod value.
        DictionaryEntry url = dictionary.addEntry("@@URL@@", "db://user:@@PWD@@@host", EntryType.STRING, false, null);
        pwd.setValue("prod-secret", "prod");

        assertEquals("secret", pwd.getValue("test"));
        assertEquals("prod-secret", pwd.getValue("prod"));
        dictionary.registerMaskedValues("prod");
        String populated = url.getPopulatedValue("prod");
        assertEquals("db://user:prod-secret@host", populated);
        // The password entry was added with its masked flag set, so its prod value is replaced by
        // eight stars in the log form.
        assertEquals("db://user:********@host", DictionaryEntry.toSafeLog(url, populated, "prod"));
        assertTrue(pwd.removeValue("prod"));
        // Removing the prod value makes prod fall back to the default again.
        assertEquals("secret", pwd.getValue("prod"));
    }
}
