package com.jalvilia.rapiddeploy.domain.file;

public class FileInfo {
}
