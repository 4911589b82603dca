/*
 * Checks Version.compareTo: parts compare as numbers (10 beats 9), a qualified version sorts
 * before the plain one, null sorts first, and 2.1 equals 2.1.0.
 */
package com.jalvilia.rapiddeploy.utilities.versioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionTest {

    @Test
    void comparesDottedVersionsNumerically() {
        assertTrue(Version.compareTo("4.0.10", "4.0.9") > 0);
        assertTrue(Version.compareTo("1.0-SNAPSHOT", "1.0") < 0);
        assertTrue(Version.compareTo(null, "1.0") < 0);
        assertEquals(0, Version.compareTo("2.1", "2.1.0"));
    }
}
