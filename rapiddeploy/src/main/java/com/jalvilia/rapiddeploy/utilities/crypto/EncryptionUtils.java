package com.jalvilia.rapiddeploy.utilities.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric encryption of settings and plugin values (AES-256/GCM, key derived from a pass
 * phrase by SHA-256). An encrypted setting is written as {@link #PREFIX_ENC} followed by the
 * Base64 text that {@link #encryptValue(String, String)} gives for {@link #ENCRYPTION_KEY}.
 */
public class EncryptionUtils {

    /** Marks an encrypted value. */
    public static final String PREFIX_ENC = "{ENC}";

    /** The program's pass phrase; plugin values add their field key to it. */
    public static final String ENCRYPTION_KEY = "RapidDeploy.ValueEncryption.";

    /**
     * GCM authenticates the data. A wrong pass phrase or altered text fails in doFinal instead of
     * giving garbage.
     */
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Decrypts a value written with {@link #PREFIX_ENC} using {@link #ENCRYPTION_KEY}; any other
     * value (plain text, null) is returned as it is.
     */
    public static String decryptValue(String value) throws GeneralSecurityException {
        // Plain values pass through unchanged, so a setting may hold either form.
        if (value == null || !value.startsWith(PREFIX_ENC)) {
            return value;
        }
        return decryptValue(ENCRYPTION_KEY, value.substring(PREFIX_ENC.length()));
    }

    /**
     * Encrypts the value with the pass phrase: Base64 of a random IV followed by the cipher text.
     */
    public static String encryptValue(String passPhrase, String value) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh random IV is made per call, so the same value encrypts differently each time.
        // GCM must not reuse an IV with the same key.
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key(passPhrase), new GCMParameterSpec(TAG_BITS, iv));
        byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        // The layout is 12 IV bytes, then the cipher text with its 16-byte tag. A 5-byte value
        // gives 12+5+16 = 33 bytes, which is 44 Base64 characters.
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
    }

    /**
     * Decrypts a value given by {@link #encryptValue(String, String)} with the same pass phrase.
     */
    public static String decryptValue(String passPhrase, String encryptedValue) throws GeneralSecurityException {
        byte[] data;
        try {
            data = Base64.getDecoder().decode(encryptedValue.trim());
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("Encrypted value is not Base64: " + e.getMessage(), e);
        }
        // The data must hold the IV and at least one more byte; anything too short for the tag
        // still fails in doFinal.
        if (data.length <= IV_LENGTH) {
            throw new GeneralSecurityException("Encrypted value is too short.");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The IV is read back from the first 12 bytes.
        cipher.init(Cipher.DECRYPT_MODE, key(passPhrase), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    private static SecretKeySpec key(String passPhrase) throws GeneralSecurityException {
        // SHA-256 gives 32 bytes, an AES-256 key, for a pass phrase of any length.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(passPhrase.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, "AES");
    }
}
