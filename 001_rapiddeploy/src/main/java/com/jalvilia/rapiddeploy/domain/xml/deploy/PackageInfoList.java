package com.jalvilia.rapiddeploy.domain.xml.deploy;

public class PackageInfoList {
}
