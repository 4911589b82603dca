package com.jalvilia.rapiddeploy.domain.control;

public class EnvironmentPropertyHashMapEntryType {
}
