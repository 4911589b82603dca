package com.jalvilia.rapiddeploy.domain.file;

public class File extends java.io.File {
    public File(String pathname) {
        super(pathname);
    }
}
