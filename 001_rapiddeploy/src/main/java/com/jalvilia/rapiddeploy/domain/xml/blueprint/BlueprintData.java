package com.jalvilia.rapiddeploy.domain.xml.blueprint;

public class BlueprintData {
}
