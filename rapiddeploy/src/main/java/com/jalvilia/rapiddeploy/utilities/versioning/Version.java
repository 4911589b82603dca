package com.jalvilia.rapiddeploy.utilities.versioning;

import java.math.BigInteger;

/**
 * Compares dotted version strings ("4.0.9" before "4.0.10").
 */
public class Version {

    /**
     * Compares two versions part by part (parts split on '.', '-' or '_'): numbers as numbers,
     * other parts as text; a missing part counts as 0, except that a release comes after its
     * qualified forms ("1.0-SNAPSHOT" before "1.0"). A null version comes first.
     */
    public static int compareTo(String version1, String version2) {
        if (version1 == null || version2 == null) {
            // Null sorts before any version, and two nulls are equal.
            return version1 == null ? (version2 == null ? 0 : -1) : 1;
        }
        // Trimmed and split on '.', '-' and '_': "1.0-SNAPSHOT" gives [1, 0, SNAPSHOT].
        String[] a = version1.trim().split("[.\\-_]");
        String[] b = version2.trim().split("[.\\-_]");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            String pa = i < a.length ? a[i] : null;
            String pb = i < b.length ? b[i] : null;
            int result = compareParts(pa, pb);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private static int compareParts(String a, String b) {
        boolean numA = a == null || a.matches("\\d+");
        boolean numB = b == null || b.matches("\\d+");
        if (numA && numB) {
            // BigInteger, so parts longer than a long still compare. A missing part counts as 0,
            // so "1.0" equals "1.0.0".
            return new BigInteger(a == null ? "0" : a).compareTo(new BigInteger(b == null ? "0" : b));
        }
        // A missing part against text means the shorter version is greater: "1.0" comes after
        // "1.0-SNAPSHOT".
        if (a == null) {
            return 1;
        }
        if (b == null) {
            return -1;
        }
        // At the same position a number comes after text: "1.0.1" after "1.0.beta".
        if (numA != numB) {
            return numA ? 1 : -1;
        }
        // Case is ignored, so "RC1" equals "rc1". Text parts compare alphabetically: "beta" before
        // "rc".
        return a.compareToIgnoreCase(b);
    }
}
