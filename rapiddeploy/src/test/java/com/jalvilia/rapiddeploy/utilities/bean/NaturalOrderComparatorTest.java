/*
 * Checks that runs of digits are compared by numeric value, not character by character.
 */
package com.jalvilia.rapiddeploy.utilities.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class NaturalOrderComparatorTest {

    @Test
    void numbersSortByValue() {
        List<String> names = new ArrayList<String>(Arrays.asList("app-0.0.10", "app-0.0.9", "app-0.1.0", "app-0.0.09a"));
        Collections.sort(names, new NaturalOrderComparator());
        // 9 and 09 are equal as numbers, so the trailing a puts 09a after 9. 10 follows them, and
        // 0.1.0 comes last.
        assertEquals(Arrays.asList("app-0.0.9", "app-0.0.09a", "app-0.0.10", "app-0.1.0"), names);
    }
}
