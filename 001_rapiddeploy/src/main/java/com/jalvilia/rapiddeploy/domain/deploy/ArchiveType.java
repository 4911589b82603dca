package com.jalvilia.rapiddeploy.domain.deploy;

public enum ArchiveType {
    ear, jar, tar, war, zip
}
