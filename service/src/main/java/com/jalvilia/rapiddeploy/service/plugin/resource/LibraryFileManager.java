/*
 * Exposes a resource handler's resource as a File through the ResourceManager contract, read-only.
 * read and getFile return the handler's local resource file, or its link when the handler
 * downloads on target. check is passed to the handler, save always throws, and delete touches
 * nothing and returns a warning.
 */
package com.jalvilia.rapiddeploy.service.plugin.resource;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.plugin.resource.ResourceManager;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LibraryFileManager implements ResourceManager<File> {

    private final AbstractResourceHandler<?> resourceHandler;

    /**
     * Rejecting null here lets every other method call the handler without its own null check.
     */
    public LibraryFileManager(AbstractResourceHandler<?> resourceHandler) {
        if (resourceHandler == null) {
            throw new IllegalArgumentException("resourceHandler is EMPTY!");
        }
        this.resourceHandler = resourceHandler;
    }

    @Override
    public File getFile() {
        return read();
    }

    @Override
    public File read() {

        // Download-on-target off means the local resource file is returned; otherwise the
        // handler's link is returned as the File.
        if (resourceHandler.isDownloadOnTarget() == false) {
            return resourceHandler.getResourceFile();
        } else {
            return resourceHandler.getResourceLink();
        }

    }

    public boolean canCheck() {
        return true;
    }

    public List<Message> check() {
        return resourceHandler.checkResource();
    }

    public boolean canEdit() {
        return false;
    }

    @Override
    public List<Message> save(File data) {
        // Throws instead of returning an error message, in line with canEdit reporting false.
        throw new RapidDeployException(resourceHandler.getSimpleName() + " does not support upload resource data feature!.");
    }

    public boolean canDelete() {
        return false;
    }

    /**
     * The single WARNING message is the whole result, in line with canDelete reporting false.
     */
    public List<Message> delete() {

        List<Message> msgs = new ArrayList<>();

        msgs.add(new Message(Severity.WARNING, "Delete " + resourceHandler.getSimpleName(), "Nothing to delete on this resource."));

        return msgs;
    }

}
