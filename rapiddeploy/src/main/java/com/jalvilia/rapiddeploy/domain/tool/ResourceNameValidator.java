package com.jalvilia.rapiddeploy.domain.tool;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import com.jalvilia.rapiddeploy.exceptions.ValidationException;

/**
 * Checks the names of projects, servers, installations and resources. These names become
 * parts of target names (server.installation.application, split on '.') and of file names,
 * so they may only hold letters, digits, '_' and '-', and start with a letter or digit.
 */
public class ResourceNameValidator {

    public static final int MAX_LENGTH = 255;

    /**
     * \p{L} and \p{N} accept any Unicode letter or digit. "Ü1-a" passes; "-a" and "a.b" do not.
     */
    private static final Pattern VALID_NAME = Pattern.compile("[\\p{L}\\p{N}][\\p{L}\\p{N}_\\-]*");

    private ResourceNameValidator() {
    }

    /**
     * @throws ValidationException when the name cannot be used
     */
    public static void validate(String name) throws ValidationException {
        // Checked first, so null or whitespace gets the "not set" message rather than a pattern
        // error.
        if (StringUtils.isBlank(name)) {
            throw new ValidationException("name is not set.");
        }
        // Exactly 255 characters still passes. The length is checked before the pattern.
        if (name.length() > MAX_LENGTH) {
            throw new ValidationException("name [" + name + "] is longer than " + MAX_LENGTH + " characters.");
        }
        if (!VALID_NAME.matcher(name).matches()) {
            throw new ValidationException("name [" + name + "] is not valid: it may only contain letters, digits,"
                    + " '_' and '-', and must start with a letter or a digit.");
        }
    }
}
