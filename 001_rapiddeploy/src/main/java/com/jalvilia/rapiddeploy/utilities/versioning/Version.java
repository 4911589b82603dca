package com.jalvilia.rapiddeploy.utilities.versioning;

public class Version {
}
