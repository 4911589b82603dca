package com.jalvilia.rapiddeploy.domain.deploy.xml;

public class XmlProject {
}
