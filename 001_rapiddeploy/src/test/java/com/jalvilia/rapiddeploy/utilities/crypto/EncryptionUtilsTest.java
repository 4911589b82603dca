package com.jalvilia.rapiddeploy.utilities.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.GeneralSecurityException;

import org.junit.jupiter.api.Test;

class EncryptionUtilsTest {

    @Test
    void prefixedValueDecryptsAndPlainValueStays() throws Exception {
        String encrypted = EncryptionUtils.encryptValue(EncryptionUtils.ENCRYPTION_KEY, "s3cret!");
        assertNotEquals("s3cret!", encrypted);
        assertEquals("s3cret!", EncryptionUtils.decryptValue(EncryptionUtils.PREFIX_ENC + encrypted));
        assertEquals("plain", EncryptionUtils.decryptValue("plain"));
    }

    @Test
    void otherKeyCannotDecrypt() throws Exception {
        String encrypted = EncryptionUtils.encryptValue(EncryptionUtils.ENCRYPTION_KEY + "field1", "value");
        assertEquals("value", EncryptionUtils.decryptValue(EncryptionUtils.ENCRYPTION_KEY + "field1", encrypted));
        assertThrows(GeneralSecurityException.class,
                () -> EncryptionUtils.decryptValue(EncryptionUtils.ENCRYPTION_KEY + "field2", encrypted));
    }
}
