package com.jalvilia.rapiddeploy.domain.task.xjc;

import jakarta.xml.bind.annotation.XmlEnum;

/**
 * Kind of an orchestration task entry: an environment variable, a property or an XPath.
 */
@XmlEnum
public enum MvEntryType {
    /**
     * The attribute text must match a constant name exactly, e.g. type="XPATH".
     */
    PROPERTY, VARIABLE, XPATH
}
