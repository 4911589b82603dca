package com.jalvilia.rapiddeploy.utilities.io;

public class FileListFilter {
}
