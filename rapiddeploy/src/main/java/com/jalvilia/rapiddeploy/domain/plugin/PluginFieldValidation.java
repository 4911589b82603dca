package com.jalvilia.rapiddeploy.domain.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a plugin to be checked by PluginFieldValidationInstaller.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PluginFieldValidation {

    enum Type {
        NOTEMPTY, FILE, DIRECTORY, STRING, URL, EMAIL, INTEGER, BOOLEAN
    }

    /**
     * Picks the check run on the annotated field. There is no default, so it must always be given.
     */
    Type type();
}
