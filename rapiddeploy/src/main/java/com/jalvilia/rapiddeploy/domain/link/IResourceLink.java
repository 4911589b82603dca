package com.jalvilia.rapiddeploy.domain.link;

import java.io.File;
import java.io.Serializable;

/**
 * A link to a remote resource (an .rdlnk file), packaged instead of the resource itself.
 */
public interface IResourceLink extends Serializable {

    /**
     * Writes the checksum file of the linked resource into the directory and returns it.
     */
    File checksumResource(File directory) throws Exception;
}
