package com.jalvilia.rapiddeploy.utilities.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a temporary file and deletes it when the stream is closed.
 */
public class DeleteOnCloseFileInputStream extends FileInputStream {

    private final File file;

    public DeleteOnCloseFileInputStream(File file) throws FileNotFoundException {
        super(file);
        this.file = file;
    }

    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            // In finally so the file is deleted even when closing fails. A file that cannot be
            // deleted now is deleted at JVM exit.
            FileServices.delete(file, true);
        }
    }
}
