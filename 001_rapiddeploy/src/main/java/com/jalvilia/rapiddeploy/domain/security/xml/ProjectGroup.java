package com.jalvilia.rapiddeploy.domain.security.xml;

public class ProjectGroup {
}
