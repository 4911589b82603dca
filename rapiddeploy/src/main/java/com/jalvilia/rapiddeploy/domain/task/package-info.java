/**
 * Descriptions of the task classes that plugins bring, read from their task descriptors.
 */
@XmlAccessorType(XmlAccessType.FIELD)
package com.jalvilia.rapiddeploy.domain.task;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
