package com.jalvilia.rapiddeploy.utilities.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.springframework.security.core.userdetails.UserDetails;

/**
 * Hashes user passwords: SHA-256 of the password salted with the user name, in hex. The hash
 * of a password for a user is always the same, so a stored hash can be compared with a new one.
 */
public class RapidDeployPasswordEncoder {

    /**
     * The hash to store for the raw password of that user.
     */
    public static String encode(String rawPassword, UserDetails user) {
        // A null user hashes the password with no salt.
        return encode(rawPassword, user != null ? user.getUsername() : null);
    }

    /**
     * True when the raw password hashes to the password stored on the user.
     */
    public static boolean matches(UserDetails user, String rawPassword) {
        if (user == null || user.getPassword() == null || rawPassword == null) {
            return false;
        }
        byte[] expected = user.getPassword().getBytes(StandardCharsets.UTF_8);
        byte[] actual = encode(rawPassword, user.getUsername()).getBytes(StandardCharsets.UTF_8);
        // MessageDigest.isEqual compares every byte rather than stopping at the first difference.
        // The stored password must be the lowercase hex that encode produces, or it never matches.
        return MessageDigest.isEqual(expected, actual);
    }

    /**
     * A null password gives a null hash rather than a hash of an empty string.
     */
    private static String encode(String rawPassword, String salt) {
        if (rawPassword == null) {
            return null;
        }
        try {
            // A null or empty salt hashes the bare password, otherwise "password{name}", e.g.
            // "secret{admin}". Changing this format stops every stored hash from matching.
            String salted = salt == null || salt.isEmpty() ? rawPassword : rawPassword + "{" + salt + "}";
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(salted.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }
}
