package com.jalvilia.rapiddeploy.domain.xml.resource;

public class ProjectResourceScope {
}
