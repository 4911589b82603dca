package com.jalvilia.rapiddeploy.domain.file;

import java.util.ArrayList;
import java.util.List;

/**
 * A file that can also tell why it can't be read or created where it is.
 */
public class File extends java.io.File {

    private static final long serialVersionUID = -5395232722004616373L;

    public File(String pathname) {
        super(pathname);
    }

    /**
     * Only the path of the given file is kept.
     */
    public File(java.io.File file) {
        super(file.getPath());
    }

    /**
     * The problems found on this path and its nearest existing parent directory.
     */
    public List<String> getMessages() {
        List<String> msgs = new ArrayList<>();
        if (exists()) {
            if (!isFile()) {
                msgs.add("Path [" + getAbsolutePath() + "] is not a file.");
            }
            if (!canRead()) {
                msgs.add("Path [" + getAbsolutePath() + "] is not readable.");
            }
            if (!canWrite()) {
                msgs.add("Path [" + getAbsolutePath() + "] is not writable.");
            }
            return msgs;
        }
        msgs.add("Path [" + getAbsolutePath() + "] does not exist.");
        // Walks up from the absolute path, so a relative path also reaches its nearest existing
        // ancestor. For /a/b/c.txt with only /a present this reports c.txt and /a/b as missing,
        // then checks /a.
        java.io.File parent = getAbsoluteFile().getParentFile();
        while (parent != null && !parent.exists()) {
            msgs.add("Directory [" + parent.getAbsolutePath() + "] does not exist.");
            parent = parent.getParentFile();
        }
        // A null parent means that not even a root exists; nothing more can be checked.
        if (parent != null) {
            if (!parent.isDirectory()) {
                msgs.add("Path [" + parent.getAbsolutePath() + "] is not a directory.");
            } else if (!parent.canWrite()) {
                msgs.add("Directory [" + parent.getAbsolutePath() + "] is not writable.");
            }
        }
        return msgs;
    }
}
