/*
 * Exposes a resource handler's resource file as a File through the ResourceManager contract,
 * read-only. Every capability flag reports false. check and delete return only a WARNING message,
 * and save always throws.
 */
package com.jalvilia.rapiddeploy.service.plugin.resource;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.plugin.resource.ResourceManager;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WebSphereManager implements ResourceManager<File> {

    private final AbstractResourceHandler<?> resourceHandler;

    /**
     * Rejecting null here lets every other method call the handler without its own null check.
     */
    public WebSphereManager(AbstractResourceHandler<?> resourceHandler) {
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
        // Always returns the handler's local resource file. No download-on-target choice or link
        // is involved.
        return resourceHandler.getResourceFile();
    }

    public boolean canCheck() {
        return false;
    }

    /**
     * canCheck reports false, yet calling check still returns a warning message rather than
     * throwing.
     */
    public List<Message> check() {

        List<Message> msgs = new ArrayList<>();

        msgs.add(new Message(Severity.WARNING, "Check " + resourceHandler.getSimpleName(), "Nothing to check on this resource."));

        return msgs;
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
     * No file is touched, and the single WARNING message is the whole result, in line with
     * canDelete reporting false.
     */
    public List<Message> delete() {

        List<Message> msgs = new ArrayList<>();

        msgs.add(new Message(Severity.WARNING, "Delete " + resourceHandler.getSimpleName(), "Nothing to delete on this resource."));

        return msgs;
    }

}
