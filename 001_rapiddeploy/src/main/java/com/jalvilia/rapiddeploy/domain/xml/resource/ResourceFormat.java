package com.jalvilia.rapiddeploy.domain.xml.resource;

public enum ResourceFormat {
    CloudProvider, Dictionary, Library, Transport
}
