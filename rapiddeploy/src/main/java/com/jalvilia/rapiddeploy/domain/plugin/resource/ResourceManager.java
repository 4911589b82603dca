package com.jalvilia.rapiddeploy.domain.plugin.resource;

import com.jalvilia.rapiddeploy.domain.Message;

import java.io.File;
import java.util.List;

/**
 * Reads and saves the data of a resource, kept in a file.
 */
public interface ResourceManager<T> {

    File getFile();

    T read();

    /**
     * Saves the data to the resource's file and returns the messages raised while saving.
     */
    List<Message> save(T data);
}
