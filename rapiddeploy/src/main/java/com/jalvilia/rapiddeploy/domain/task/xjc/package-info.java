/**
 * JAXB model of a project's deployment orchestration file.
 */
@XmlAccessorType(XmlAccessType.FIELD)
package com.jalvilia.rapiddeploy.domain.task.xjc;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
