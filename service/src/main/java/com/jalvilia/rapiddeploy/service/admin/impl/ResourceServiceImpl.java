/*
 * Manages the resource library that a ResourceList keeps on disk: creating, saving and deleting
 * resources, restoring them from XML, and promoting a plugin's data into a new resource. Create,
 * save and delete check the current user's permission, resolve the resource's plugin through
 * ResourceHandlerFactory and let it validate, create, save or delete its own data. Only then do
 * they change the ResourceList, write it back and record an audit event. Most failures become
 * ERROR or WARNING messages in the returned list rather than exceptions, so callers must inspect
 * the messages. exportToResource chains makeResourceDataFileName, createResource and
 * updatePluginData to store a server plugin's data as a new resource.
 */
package com.jalvilia.rapiddeploy.service.admin.impl;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.deploy.xml.XmlResource;
import com.jalvilia.rapiddeploy.domain.event.EventRecord;
import com.jalvilia.rapiddeploy.domain.file.File;
import com.jalvilia.rapiddeploy.domain.log.RapidDeployLog;
import com.jalvilia.rapiddeploy.domain.plugin.DynamicField;
import com.jalvilia.rapiddeploy.domain.plugin.DynamicFieldHelper;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginFunction;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginResource;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.domain.plugin.ProjectPlugin;
import com.jalvilia.rapiddeploy.domain.plugin.ProjectPlugins;
import com.jalvilia.rapiddeploy.domain.plugin.resource.ResourceManager;
import com.jalvilia.rapiddeploy.domain.security.xml.Permissions;
import com.jalvilia.rapiddeploy.domain.tool.ResourceNameValidator;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DataDictionary;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceFormat;
import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceList;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.exceptions.UnauthorizedUserException;
import com.jalvilia.rapiddeploy.exceptions.ValidationException;
import com.jalvilia.rapiddeploy.repository.admin.ProjectRepository;
import com.jalvilia.rapiddeploy.repository.admin.ServerRepository;
import com.jalvilia.rapiddeploy.service.AbstractService;
import com.jalvilia.rapiddeploy.service.admin.ProjectService;
import com.jalvilia.rapiddeploy.service.admin.ResourceService;
import com.jalvilia.rapiddeploy.service.migrate.MigrationService;
import com.jalvilia.rapiddeploy.service.plugin.PluginServiceFactory;
import com.jalvilia.rapiddeploy.service.plugin.resource.DataDictionaryManager;
import com.jalvilia.rapiddeploy.service.plugin.resource.PluginDataManager;
import com.jalvilia.rapiddeploy.service.plugin.resource.ResourceHandlerFactory;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.EmptyResultDataAccessException;

@Named("resourceService")
public class ResourceServiceImpl extends AbstractService implements ResourceService {
  private static final Log log = LogFactory.getLog(ResourceServiceImpl.class);

  /**
   * Injected collaborators: migration of restored resources, project and server lookups for
   * reference checks, and per-project resource lists.
   */
  @Inject private MigrationService migrationService;
  @Inject private ProjectRepository projectRepository;
  @Inject private ProjectService projectService;
  @Inject private ServerRepository serverRepository;

  /**
   * createPluginData chooses between validating data the plugin already holds (false) and letting
   * the plugin create fresh data (true); savePluginData also persists that data. Only
   * ValidationException escapes; every other failure is returned as a message.
   */
  @Override
  public List<Message> createResource(ResourceList resourceList, Resource resource, boolean createPluginData, boolean savePluginData)
    throws RapidDeployException, ValidationException {

    List<Message> msgs = new ArrayList<>();

    try {
      // Authorization comes before any other work, so an unauthorized user gets a single ERROR
      // message and the list is untouched.
      checkCurrentUserAuthorization(Permissions.RESOURCES_LIB_ADD);
    } catch (UnauthorizedUserException e) {
      msgs.add(new Message(Severity.ERROR, "Create Resource", e.getMessage(), e));
      return msgs;
    }

    try {
      // A ValidationException raised here passes through the catch-all below and is rethrown to
      // the caller.
      ResourceNameValidator.validate(resource.getName());

      IPluginResource resourcePlugin = ResourceHandlerFactory.getResourcePluginImpl(resource);

      if (resourcePlugin == null) {
        msgs.add(new Message(Severity.ERROR, "Create Resource", "ERROR, Plugin [" + resource.getResourceType() + "] not found in Resource [" + resource.getName() + "]."));
        return msgs;
      }

      // When data is not being created, any error in the validation result stops the process, and
      // the whole result, including warnings, is returned.
      if (!createPluginData) {
        List<Message> result = resourcePlugin.validate();
        for (Message message : result) {
          if (message.isError()) {
            msgs.addAll(result);
            return msgs;
          }
        }

        msgs.addAll(result);

      } else {

        // Transport and CloudProvider resources, and Dictionary resources only when the plugin
        // class name ends with "LocalFileLibrary", get their "path" field pointed at a generated
        // file under the libraries folder; if the plugin has no such field, its existing value
        // stays.
        if (resource.getResourceFormat().equals(ResourceFormat.Transport) || resource.getResourceFormat().equals(ResourceFormat.CloudProvider) ||
          (resource.getResourceFormat().equals(ResourceFormat.Dictionary) && resourcePlugin.getClass().getName().endsWith("LocalFileLibrary"))) {
          Collection<DynamicField> result = DynamicFieldHelper.findDynamicFields(resourcePlugin.getPluginData(), "path");
          if (CollectionUtils.isNotEmpty(result)) {
            // The collection was just checked to be non-empty, so get() cannot fail; which field
            // counts as first follows the collection's iteration order.
            DynamicField field = result.stream().findFirst().get();
            field.setFieldValue(makeResourceDataFileName(resource.getName(), resource.getResourceFormat()));
          }
        }

        msgs.addAll(resourcePlugin.createResource());
      }

      if (savePluginData) {
        msgs.addAll(resourcePlugin.saveResource());
      }

      // The list file is written and the audit recorded only when addResource accepts the
      // resource; otherwise an ERROR message is returned and the file is not rewritten.
      if (resourceList.addResource(resource)) {
        resourceList.writeFile();
        // The audit receives the messages gathered so far, before the success message is appended.
        auditEvent(resource, EventRecord.Type.CREATE, EventRecord.Status.COMPLETED, msgs);
        msgs.add(new Message(Severity.INFO, "Create Resource", "Created a new Resource [" + resource.getName() + "]."));
      } else {
        msgs.add(new Message(Severity.ERROR, "Create Resource", "Failed to create a new Resource [" + resource.getName() + "]"));
      }

    } catch (Throwable e) {
      log.error(e.getMessage(), e);
      // ValidationException is checked first so that it is rethrown rather than turned into a
      // message. RapidDeployException text is used as it stands, while any other throwable gets an
      // "ERROR: " prefix.
      if (e instanceof ValidationException) {
        throw (ValidationException) e;
      }
      if (e instanceof RapidDeployException) {
        msgs.add(new Message(Severity.ERROR, "Create Resource", e.getMessage(), e));
      } else {
        msgs.add(new Message(Severity.ERROR, "Create Resource", "ERROR: " + e.getMessage(), e));
      }
    }

    return msgs;
  }

  /**
   * Builds <mv home>/libraries/<name>_<date stamp>_<suffix>, with the suffix "data-dictionary.xml"
   * for Dictionary and "plugin-data.xml" for Transport or CloudProvider. For example, name "db1"
   * with Dictionary gives libraries/db1_<stamp>_data-dictionary.xml. Any other format leaves the
   * name ending in the trailing underscore.
   */
  private String makeResourceDataFileName(String resourceName, ResourceFormat format) {

    StringBuilder filePath = new StringBuilder(OsUtils.getMvHome() + File.separator + "libraries" + File.separator + resourceName + "_" + getGlobalConfig().createDateForLogName() + "_");
    if (format.equals(ResourceFormat.Dictionary)) {
      filePath.append("data-dictionary.xml");
    } else if (format.equals(ResourceFormat.CloudProvider) || format.equals(ResourceFormat.Transport)) {
      filePath.append("plugin-data.xml");
    }

    // Converts all separators to those of the host system, so the path is consistent whatever the
    // OS separator.
    return FilenameUtils.separatorsToSystem(filePath.toString());
  }

  /**
   * Unlike createResource, the plugin lookup comes before the authorization check, so a missing
   * plugin is reported even to an unauthorized user. Every exception is turned into a message;
   * nothing is rethrown.
   */
  @Override
  public List<Message> saveResource(ResourceList resourceList, Resource resource, boolean savePluginData) throws RapidDeployException {

    List<Message> msgs = new ArrayList<>();

    IPluginResource resourcePlugin = ResourceHandlerFactory.getResourcePluginImpl(resource);
    if (resourcePlugin == null) {
      msgs.add(new Message(Severity.ERROR, "Save Resource", "ERROR, Plugin [" + resource.getResourceType() + "] not found in Resource [" + resource.getName() + "]."));
      return msgs;
    }

    try {
      checkCurrentUserAuthorization(Permissions.RESOURCES_LIB_EDIT);
    } catch (UnauthorizedUserException e) {
      log.warn(e.getMessage());
      msgs.add(new Message(Severity.ERROR, "Save Resource", e.getMessage(), e));
      return msgs;
    }

    try {
      List<Message> validation = resourcePlugin.validate();
      msgs.addAll(validation);
      // Validation messages are always kept, but any error among them stops the save before plugin
      // data or the list is touched.
      if (validation.stream().anyMatch(Message::isError)) {
        return msgs;
      }

      if (savePluginData) {
        msgs.addAll(resourcePlugin.saveResource());
      }

      // validateProjectReferences returns the names that still resolve and drops the scopes that
      // don't, so removing those names leaves only the invalid ones to report. For example,
      // references [A, B] with B missing give valid [A] and a warning listing [B].
      List<String> projectNames = resource.getProjectReferencesAsString();
      projectNames.removeAll(validateProjectReferences(resource, true));
      if (CollectionUtils.isNotEmpty(projectNames)) {
        msgs.add(new Message(Severity.WARNING, "Save Resource", "Invalid Project references [" + StringUtils.join(projectNames, ", ") + "] were removed."));
      }

      // Server references get the same treatment as projects: the names left after removing the
      // valid ones are the scopes just dropped.
      List<String> serverNames = resource.getServerReferencesAsString();
      serverNames.removeAll(validateServerReferences(resource));
      if (CollectionUtils.isNotEmpty(serverNames)) {
        msgs.add(new Message(Severity.WARNING, "Save Resource", "Invalid Server references [" + StringUtils.join(serverNames, ", ") + "] were removed."));
      }

      // If replaceResource returns false, the list is not written, no audit is recorded and no
      // success message is added.
      if (resourceList.replaceResource(resource)) {
        resourceList.writeFile();
        auditEvent(resource, EventRecord.Type.UPDATE, EventRecord.Status.COMPLETED, msgs);
        msgs.add(new Message(Severity.INFO, "Save Resource", "Successfully saved Resource [" + resource.getName() + "]."));
      }
    } catch (Throwable ew) {
      log.error(ew.getMessage(), ew);
      msgs.add(new Message(Severity.ERROR, "Save Resource", "ERROR: " + ew.getMessage(), ew));
    }

    return msgs;
  }

  /**
   * Returns the project names that resolve and, as a side effect, removes from the resource the
   * scope of each one that doesn't. With checkProjectResource true, a project counts only if its
   * own resource list holds a resource of the same name; otherwise existence via findById is
   * enough. Empty or absent scopes give an empty list.
   */
  @Override
  public List<String> validateProjectReferences(Resource resource, boolean checkProjectResource) {

    List<String> projectNames = new ArrayList<>();

    if (CollectionUtils.isNotEmpty(resource.getProjectResourceScopes())) {

      for (String projectName : resource.getProjectReferencesAsString()) {
        try {
          if (checkProjectResource) {
            // A project that cannot be loaded throws EmptyResultDataAccessException, which the
            // catch below treats as an invalid reference.
            ResourceList projectResource = projectService.getResourceList(projectRepository.loadProjectByName(projectName));
            if (projectResource == null || projectResource.getResourceByName(resource.getName()) == null) {
              resource.removeProjectScope(projectName);
            } else {
              projectNames.add(projectName);
            }
          } else {
            projectRepository.findById(projectName);
            projectNames.add(projectName);
          }
        } catch (EmptyResultDataAccessException e) {
          resource.removeProjectScope(projectName);
        }
      }
    }

    return projectNames;
  }

  /**
   * Keeps each server name that findById resolves. A missing server surfaces as
   * EmptyResultDataAccessException, and its scope is then removed from the resource.
   */
  @Override
  public List<String> validateServerReferences(Resource resource) {

    List<String> serverNames = new ArrayList<>();

    if (CollectionUtils.isNotEmpty(resource.getServerResourceScopes())) {

      for (String serverName : resource.getServerReferencesAsString()) {
        try {
          serverRepository.findById(serverName);
          serverNames.add(serverName);

        } catch (EmptyResultDataAccessException e) {
          resource.removeServerScope(serverName);
        }
      }
    }

    return serverNames;
  }

  /**
   * Deletion is refused while any project references remain, and then while any server references
   * remain; project references are reported first.
   */
  @Override
  public List<Message> deleteResource(ResourceList resourceList, Resource resource) throws RapidDeployException {
    List<Message> msgs = new ArrayList<>();
    try {

      checkCurrentUserAuthorization(Permissions.RESOURCES_LIB_DELETE);

      //Check if resource is used by projects...
      List<String> projectNames = resource.getProjectReferencesAsString();
      if (CollectionUtils.isNotEmpty(projectNames)) {
        msgs.add(new Message(Severity.ERROR, "Delete Resource", "Unable to deleted Resource [" + resource.getName() + "] referenced by Projects [" + StringUtils.join(projectNames, ", ") + "]."));
      } else {
        //Check if resource is used by servers...
        List<String> serverNames = resource.getServerReferencesAsString();
        if (CollectionUtils.isNotEmpty(serverNames)) {
          msgs.add(new Message(Severity.ERROR, "Delete Resource", "Unable to deleted Resource [" + resource.getName() + "] referenced by Servers [" + StringUtils.join(serverNames, ", ") + "]"));
        } else {
          // The order is: remove from the in-memory list, let the plugin delete its data, audit,
          // then write the list. A plugin deletion failure only adds a message, so the list file
          // is still rewritten without the resource.
          if (resourceList.removeResource(resource)) {
            try {
              IPluginResource resourcePlugin = ResourceHandlerFactory.getResourcePluginImpl(resource);
              if (resourcePlugin != null) {
                msgs.addAll(resourcePlugin.deleteResource());
              }

            } catch (Exception e) {
              msgs.add(new Message(Severity.ERROR, "Delete Resource", "Failed to delete Plugin Resource, ERROR: " + e.getMessage(), e));
            }
            auditEvent(resource, EventRecord.Type.DELETE, EventRecord.Status.COMPLETED, msgs);

            resourceList.writeFile();
            msgs.add(new Message(Severity.INFO, "Delete Resource", "Successfully deleted Resource [" + resource.getName() + "]."));
          } else {
            msgs.add(new Message(Severity.ERROR, "Failed to delete Resource [" + resource.getName() + "."));
          }
        }
      }

    } catch (UnauthorizedUserException e) {
      log.warn(e.getMessage());
      msgs.add(new Message(Severity.ERROR, "Delete Resource", e.getMessage(), e));
    } catch (Throwable ew) {
      log.error(ew.getMessage(), ew);
      msgs.add(new Message(Severity.ERROR, "Delete Resource", "ERROR: " + ew.getMessage(), ew));
    }
    return msgs;
  }

  @Override
  public ResourceList getResourceList() throws RapidDeployException {
    try {
      ResourceList resourceList = ResourceList.load();

      return resourceList;

    } catch (RapidDeployException e) {
      //Recreate an empty resource list, backing up an existing file that could not be loaded.
      ResourceList resourceList = new ResourceList();
      try {
        File resourceFile = new File(resourceList.getFilePath());
        if (resourceFile.exists()) {
          log.error(e.getMessage(), e);
          FileUtils.copyFile(resourceFile, new File(resourceList.getFilePath() + ".ERROR_" + System.currentTimeMillis()));
        } else if (log.isInfoEnabled()) {
          log.info("No resource file at [" + resourceFile.getAbsolutePath() + "] yet; creating an empty resource list.");
        }
        resourceList.writeFile();
        return ResourceList.load();
      } catch (Exception e2) {
        log.error(e2.getMessage(), e2);
        return resourceList;
      }
    }
  }

  /**
   * Keeps the resources whose format matches any of the given formats; the break makes sure each
   * resource is added at most once. A null or empty formats array returns an empty collection
   * without loading the list.
   */
  @Override
  public Collection<Resource> getResourceList(ResourceFormat... formats) throws RapidDeployException {

    Collection<Resource> resources = new ArrayList<>();

    if (!ArrayUtils.isEmpty(formats)) {
      for (Resource resource : getResourceList().getResources()) {
        for (ResourceFormat format : formats) {
          if (resource.getResourceFormat().equals(format)) {
            resources.add(resource);
            break;
          }
        }
      }
    }

    return resources;
  }

  /**
   * Matches an existing resource by exact name. If there is none, a new resource is built from the
   * XML and added. If there is one, its description and type are updated, and its plugin data is
   * replaced from the XML string and saved. The finally block passes the gathered messages to the
   * given log even when an exception escapes.
   */
  @Override
  public void restoreResource(XmlResource xmlResource, RapidDeployLog log) {

    List<Message> msgs = new ArrayList<>();
    try {

      ResourceList resourceList = getResourceList();

      Resource loadedResource = null;

      for (Resource resource : resourceList.getResources()) {
        if (resource.getName().equals(xmlResource.getName())) {
          loadedResource = resource;
          break;
        }
      }

      if (loadedResource == null) {
        Resource newResource = restoreResource(xmlResource, msgs);

        if (resourceList.addResource(newResource)) {
          resourceList.writeFile();
          msgs.add(new Message(Severity.INFO, "Restore Resource", "Successfully Created a new Resource [" + newResource.getName() + "]."));
        } else {
          msgs.add(new Message(Severity.WARNING, "Restore Resource", "Failed to create a new Resource [" + xmlResource.getName() + "]"));
        }
      } else {
        loadedResource.setDescription(xmlResource.getDescription());
        loadedResource.setResourceType(xmlResource.getResourceType());

        // The plugin is looked up by resource type with a null version; the instanceof check below
        // also covers a null result.
        IPluginFunction plugin = PluginServiceFactory.createPluginService().getPluginByNameAndTypeAndVersion(loadedResource.getResourceType(), PluginType.resource, null);
        if (plugin instanceof IPluginResource) {
          try {
            IPluginResource resourcePlugin = (IPluginResource) plugin;
            resourcePlugin.init(loadedResource);

            var pluginData = resourcePlugin.convertStringToPluginData(xmlResource.getPlugiData());
            resourcePlugin.setPluginData(pluginData);

            msgs.addAll(resourcePlugin.saveResource());

            if (resourceList.replaceResource(loadedResource)) {
              resourceList.writeFile();
              msgs.add(new Message(Severity.INFO, "Restore Resource", "Successfully saved Resource [" + xmlResource.getName() + "]."));
            }
          } catch (Exception e) {
            // log here is the RapidDeployLog parameter, which shadows the static field of the same
            // name.
            log.error(e.getMessage(), e);
            msgs.add(new Message(Severity.ERROR, "Restore Resource", "Failed to save Resource [" + xmlResource.getName() + "]", e));
          }
        } else {
          msgs.add(new Message(Severity.WARNING, "Restore Resource", "Failed to update a new Resource [" + xmlResource.getName() + "], ERROR: Plugin type not found [" + xmlResource.getResourceType() + "]"));
        }
      }
    } finally {
      log.logMessages(msgs);
    }
  }

  /**
   * Returns null after adding a WARNING when no resource plugin exists for the type.
   * RapidDeployException is rethrown unchanged, and other exceptions are wrapped in one; the
   * method declares no throws, so RapidDeployException must be unchecked.
   */
  @Override
  public Resource restoreResource(XmlResource xmlResource, List<Message> msgs) {
    try {
      Resource resource = new Resource();
      resource.setName(xmlResource.getName());
      // Appends "<name>.xml" to the default path of a new Resource; for example, name "db1" gives
      // <default path>/db1.xml.
      resource.setPath(resource.getPath() + OsUtils.getFileSep() + xmlResource.getName() + ".xml");
      resource.setDescription(xmlResource.getDescription());
      resource.setResourceType(xmlResource.getResourceType());
      resource.setResourceFormat(xmlResource.getResourceFormat());

      // Migration runs before the plugin lookup, so the lookup uses whatever resource type the
      // migration leaves on the resource.
      msgs.addAll(migrationService.updateResource(resource));

      IPluginFunction plugin = PluginServiceFactory.createPluginService().getPluginByNameAndTypeAndVersion(resource.getResourceType(), PluginType.resource, null);
      if (plugin instanceof IPluginResource) {
        IPluginResource resourcePlugin = (IPluginResource) plugin;
        resourcePlugin.init(resource);

        var pluginData = resourcePlugin.convertStringToPluginData(xmlResource.getPlugiData());
        resourcePlugin.setPluginData(pluginData);
        msgs.addAll(resourcePlugin.createResource());

        ResourceManager<?> resourceManager = resourcePlugin.getResourceManager();
        // Resource data is parsed only when it is non-blank and the plugin's manager fits the
        // format: DataDictionaryManager for Dictionary, PluginDataManager for Transport or
        // CloudProvider. Otherwise only the plugin's created data remains.
        if (xmlResource.getResourceFormat().equals(ResourceFormat.Dictionary) && resourceManager instanceof DataDictionaryManager && StringUtils.isNotBlank(xmlResource.getResourceData())) {
          DataDictionary dictionary = XMLFileToObjectReader.xmlToObject(DataDictionary.class, xmlResource.getResourceData());
          if (dictionary != null) {
            msgs.addAll(((DataDictionaryManager) resourceManager).save(dictionary));
          }
        } else if ((xmlResource.getResourceFormat().equals(ResourceFormat.Transport) || xmlResource.getResourceFormat().equals(ResourceFormat.CloudProvider)) &&
          resourceManager instanceof PluginDataManager && StringUtils.isNotBlank(xmlResource.getResourceData())) {
          ProjectPlugins projectPlugins = XMLFileToObjectReader.xmlToObject(ProjectPlugins.class, xmlResource.getResourceData());
          if (projectPlugins != null) {
            msgs.addAll(((PluginDataManager) resourceManager).save(projectPlugins));
          }
        }
      } else {
        msgs.add(new Message(Severity.WARNING, "Create Resource", "Failed to create a new Resource [" + xmlResource.getName() + "], ERROR: Plugin type not found [" + xmlResource.getResourceType() + "]"));
        return null;
      }
      return resource;
    } catch (RapidDeployException e) {
      throw e;
    } catch (Exception e) {
      throw new RapidDeployException(e.getMessage(), e);
    }
  }

  /**
   * Reads the list straight from disk with ResourceList.load, so none of getResourceList's backup
   * and recovery happens here. Returns the first active entry of the requested plugin type, or
   * null when the name is blank, the plugin or a PluginDataManager is absent, or nothing matches.
   */
  @Override
  public ProjectPlugin loadPluginData(String resourceName, PluginType pluginType) {

    if (StringUtils.isNotBlank(resourceName)) {
      ResourceList resourceList = ResourceList.load();
      IPluginResource plugin = ResourceHandlerFactory.getResourcePluginImpl(resourceList.getResourceByName(resourceName));
      if (plugin != null && (plugin.getResourceManager() instanceof PluginDataManager)) {
        ProjectPlugins projectPlugins = ((PluginDataManager) plugin.getResourceManager()).read();
        if (projectPlugins != null && CollectionUtils.isNotEmpty(projectPlugins.getProjectPlugins())) {
          for (ProjectPlugin projectPlugin : projectPlugins.getProjectPlugins()) {
            if (projectPlugin.isActive() && projectPlugin.getPluginType().equals(pluginType)) {
              return projectPlugin;
            }
          }
        }
      }
    }
    return null;
  }

  @Override
  public void updatePluginData(ProjectPlugins projectPlugins, IPluginFunction loadedPlugin) {
    // A null list is replaced by a new one and set back at the end, so projectPlugins always ends
    // up holding a list.
    List<ProjectPlugin> projectPluginsList = projectPlugins.getProjectPlugins();

    if (projectPluginsList == null) {
      projectPluginsList = new ArrayList<>();
    }

    boolean found = false;

    // Only entries of the loaded plugin's type are touched. Entries with the same name and version
    // take its data and become active, while other active entries of that type are deactivated.
    for (ProjectPlugin projectPlugin : projectPluginsList) {
      if (projectPlugin.getPluginType().equals(loadedPlugin.getPluginType())) {
        if (projectPlugin.getPluginName().equals(loadedPlugin.getPluginName()) && projectPlugin.getPluginVersion().equals(loadedPlugin.getPluginVersion())) {
          projectPlugin.setData(loadedPlugin.getPluginData());
          projectPlugin.setActive(true);
          found = true;
        } else if (projectPlugin.isActive()) {
          projectPlugin.setActive(false);
        }
      }
    }

    //Not found so we add it.
    if (!found) {
      ProjectPlugin projectPlugin = new ProjectPlugin();
      projectPlugin.setActive(true);
      projectPlugin.setClassname(loadedPlugin.getClass().getName());
      projectPlugin.setData(loadedPlugin.getPluginData());
      projectPlugin.setPluginName(loadedPlugin.getPluginName());
      projectPlugin.setPluginType(loadedPlugin.getPluginType());
      projectPlugin.setPluginVersion(loadedPlugin.getPluginVersion());

      projectPluginsList.add(projectPlugin);
    }
    projectPlugins.setProjectPlugins(projectPluginsList);
  }

  /**
   * Fails with an ERROR when the name is blank or already in the list. Otherwise it creates a
   * resource whose path field points to a generated data file, then merges the plugin's data into
   * that file and saves it.
   */
  @Override
  public List<Message> exportToResource(String resourceName, ResourceFormat format, IPluginFunction plugin) {

    List<Message> msgs = new ArrayList<>();

    try {
      if (StringUtils.isBlank(resourceName)) {
        msgs.add(new Message(Severity.ERROR, "Promote Plugin Data", "ERROR: Resource name is blank!."));

      } else {

        ResourceList resourceList = getResourceList();

        if (resourceList.getResourceNames().contains(resourceName)) {
          msgs.add(new Message(Severity.ERROR, "Promote Plugin Data", "ERROR: Resource [" + resourceName + "] already exist!."));

        } else {

          // The file name is computed once and reused for both the path field and the read and
          // save below, so all three refer to the same file.
          File pluginDataResourceFile = new File(makeResourceDataFileName(resourceName, format));

          Resource newResource = new Resource();
          newResource.setName(resourceName);
          newResource.setDescription("Promoted " + format.getLabel() + " Plugin Data Resource from Server.");
          newResource.setPath(newResource.getPath() + OsUtils.getFileSep() + resourceName + ".xml");
          newResource.setResourceFormat(format);

          IPluginResource resourcePlugin = ResourceHandlerFactory.getResourcePluginImpl(newResource);
          // Without a "path" field there is nowhere to store the data, so the export stops before
          // any resource is created.
          Collection<DynamicField> result = DynamicFieldHelper.findDynamicFields(resourcePlugin.getPluginData(), "path");
          if (CollectionUtils.isNotEmpty(result)) {
            DynamicField field = result.stream().findFirst().get();
            field.setFieldValue(pluginDataResourceFile.getAbsolutePath());

          } else {
            msgs.add(new Message(Severity.ERROR, "Promote Plugin Data", "ERROR: Path field not found on plugin [" + resourcePlugin.getPluginName() + "]."));
            return msgs;
          }

          // Both flags are true, so the plugin creates and saves its data. The plugin data steps
          // below run whatever messages createResource returns.
          msgs.addAll(createResource(resourceList, newResource, true, true));

          if (resourcePlugin.getResourceManager() instanceof PluginDataManager) {
            PluginDataManager manager = (PluginDataManager) resourcePlugin.getResourceManager();
            // Creates the libraries folder if needed before the manager reads or saves the file.
            if (pluginDataResourceFile.getParentFile() != null) {
              pluginDataResourceFile.getParentFile().mkdirs();
            }

            ProjectPlugins projectPlugins = null;
            // Existing data is read only if the file already exists; a missing file or a null read
            // starts from an empty ProjectPlugins.
            if (pluginDataResourceFile.exists() && resourcePlugin.getResourceManager() instanceof PluginDataManager) {
              projectPlugins = manager.read();
            }

            if (projectPlugins == null) {
              projectPlugins = new ProjectPlugins();
            }

            updatePluginData(projectPlugins, plugin);

            Collection<Message> saveMsgs = manager.save(projectPlugins);
            msgs.addAll(saveMsgs);
            // The success message is added only when saving reported no error.
            if (saveMsgs.stream().noneMatch(Message::isError)) {
              msgs.add(new Message(Severity.INFO, "Promote Plugin Data", "INFO: Plugin data were promoted successfully."));
            }
          } else {
            msgs.add(new Message(Severity.ERROR, "Promote Plugin Data",
              "ERROR: Invalid Resource Manager [" + resourcePlugin.getResourceManager().getClass().getSimpleName() + "] on " +
                "Resource [" + resourceName + "]."));
          }
        }
      }
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      msgs.add(new Message(Severity.ERROR, "Promote Plugin Data", "ERROR: " + e.getMessage(), e));
    }

    return msgs;
  }
}
