package com.jalvilia.rapiddeploy.domain.control;

public enum OperationType {
    download, upload
}
