package com.jalvilia.rapiddeploy.domain.tool;

public class ResourceNameValidator {
}
