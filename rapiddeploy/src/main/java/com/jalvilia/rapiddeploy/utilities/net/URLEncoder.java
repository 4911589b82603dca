package com.jalvilia.rapiddeploy.utilities.net;

import java.nio.charset.StandardCharsets;

/**
 * Encodes text for a URL.
 */
public class URLEncoder {

    /**
     * The value encoded as UTF-8 for a URL path segment or query ("%20" for a space); null for null.
     */
    public static String encodeQuietly(String value) {
        if (value == null) {
            return null;
        }
        // java.net.URLEncoder uses form encoding and writes a space as "+"; a literal "+" was
        // already encoded as "%2B", so this replaces only spaces.
        return java.net.URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
