/*
 * Encrypts a value with the built-in key and checks that decryptValue restores it only when
 * PREFIX_ENC marks it as encrypted, while a value without the prefix comes back unchanged.
 */
package com.jalvilia.rapiddeploy.utilities.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class EncryptionUtilsTest {

    @Test
    void prefixedValueDecryptsAndPlainValueStays() throws Exception {
        String encrypted = EncryptionUtils.encryptValue(EncryptionUtils.ENCRYPTION_KEY, "s3cret!");
        assertNotEquals("s3cret!", encrypted);
        assertEquals("s3cret!", EncryptionUtils.decryptValue(EncryptionUtils.PREFIX_ENC + encrypted));
        assertEquals("plain", EncryptionUtils.decryptValue("plain"));
    }
}
