package com.jalvilia.rapiddeploy.utilities.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class StringUtilsTest {

    @Test
    void pluginFileLosesVersion() {
        String name = StringUtils.removeSnapshotIdentifier("my-plugin-4.0.12-SNAPSHOT.zip");
        assertEquals("my-plugin.zip", StringUtils.removeNumericDotsAndLeadingHyphen(name));
    }

    @Test
    void nextPackageNameAndTargetParts() {
        assertEquals("app-0.0.10-SNAPSHOT", StringUtils.incrementLastNumeric("app-0.0.9-SNAPSHOT"));
        assertEquals(Arrays.asList("host", "env.sub", "app"), StringUtils.splitOnNumberOfDelimiters("host.env.sub.app", "\\.", ".", 1, 1));
    }
}
