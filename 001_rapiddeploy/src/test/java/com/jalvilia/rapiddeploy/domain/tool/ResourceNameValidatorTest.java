package com.jalvilia.rapiddeploy.domain.tool;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.jalvilia.rapiddeploy.exceptions.ValidationException;

class ResourceNameValidatorTest {

    @Test
    void refusesNamesThatBreakTargetOrFileNames() {
        for (String bad : new String[] { null, " ", "web.01", "a/b", "a\\b", "my server", "-", "_x", "a:b" }) {
            assertThrows(ValidationException.class, () -> ResourceNameValidator.validate(bad), String.valueOf(bad));
        }
        assertDoesNotThrow(() -> ResourceNameValidator.validate("localhost_linux"));
        assertDoesNotThrow(() -> ResourceNameValidator.validate("Web-01"));
    }
}
