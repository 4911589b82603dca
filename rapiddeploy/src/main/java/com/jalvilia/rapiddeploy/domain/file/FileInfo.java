package com.jalvilia.rapiddeploy.domain.file;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

/**
 * What a transport found about a remote file: its size, its last modification time and a checksum of its
 * content, each left null when not asked for. Two infos are equal when the file did not change.
 */
public class FileInfo implements Serializable {

    private static final long serialVersionUID = 8120335906409384316L;

    private final String path;

    private final Long size;

    private final Long lastModified;

    private final String checksum;

    public FileInfo(String path, Long size, Long lastModified, String checksum) {
        this.path = path;
        this.size = size;
        this.lastModified = lastModified;
        this.checksum = checksum;
    }

    /**
     * All four fields count, nulls included: two infos of an unchanged file taken with different
     * options (one with a checksum, one without) are not equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FileInfo)) {
            return false;
        }
        FileInfo other = (FileInfo) obj;
        return Objects.equals(path, other.path) && Objects.equals(size, other.size)
                && Objects.equals(lastModified, other.lastModified) && Objects.equals(checksum, other.checksum);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, size, lastModified, checksum);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Path: ").append(path);
        if (size != null) {
            sb.append(", Size: ").append(size);
        }
        if (lastModified != null) {
            // lastModified is read as milliseconds since the epoch and shown in the default time
            // zone.
            sb.append(", Last Modified: ").append(new Date(lastModified));
        }
        if (checksum != null) {
            sb.append(", Checksum: ").append(checksum);
        }
        return sb.toString();
    }
}
