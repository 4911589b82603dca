/*
 * The message levels; Message treats only ERROR and FATAL as errors.
 */
package com.jalvilia.rapiddeploy.domain;

public enum Severity {
    ERROR, FATAL, INFO, OK, WARNING
}
