/*
 * Upgrades the plugin data stored on servers, projects and resources to the newest available
 * plugin versions and reports each step as a list of Message objects. Servers and projects keep
 * their plugin state as XML in a PluginDataSet. Each upgrade asks the plugin service for a newer
 * plugin of a type, calls init on it, and rewrites that XML: the matching active entry is
 * deactivated and an entry for the new plugin is activated with translated data. Resources are
 * retyped to the highest-version matching resource plugin, their own plugin data is upgraded
 * through a PluginDataManager, and each project's copy of the resource list is rewritten through
 * that project's configuration-management handler.
 */
package com.jalvilia.rapiddeploy.service.migrate.impl;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginArtifact;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginFunction;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginResource;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginScm;
import com.jalvilia.rapiddeploy.domain.plugin.PluginDataSet;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.domain.plugin.ProjectPlugin;
import com.jalvilia.rapiddeploy.domain.plugin.ProjectPlugins;
import com.jalvilia.rapiddeploy.domain.plugin.resource.ResourceManager;
import com.jalvilia.rapiddeploy.domain.xml.resource.ProjectResourceScope;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceFormat;
import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceList;
import com.jalvilia.rapiddeploy.repository.admin.ProjectRepository;
import com.jalvilia.rapiddeploy.repository.admin.ServerRepository;
import com.jalvilia.rapiddeploy.service.admin.ResourceService;
import com.jalvilia.rapiddeploy.service.cm.CmHandlerFactory;
import com.jalvilia.rapiddeploy.service.migrate.MigrationService;
import com.jalvilia.rapiddeploy.service.plugin.IPluginService;
import com.jalvilia.rapiddeploy.service.plugin.PluginServiceFactory;
import com.jalvilia.rapiddeploy.service.plugin.PluginServiceHelper;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.service.plugin.resource.PluginDataManager;
import com.jalvilia.rapiddeploy.service.plugin.resource.ResourceHandlerFactory;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.versioning.Version;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;

/**
 * The three injected collaborators are its only instance fields, so calls share nothing beyond
 * what those collaborators persist.
 */
@Named("migrationService")
public class MigrationServiceImpl implements MigrationService{
	private static final Log log = LogFactory.getLog(MigrationServiceImpl.class);
	
	/**
	 * Used as the comment for every configuration-management step when a project's resource list
	 * file is rewritten in updateResourceReferences.
	 */
	private static final String DEFAULT_CM_COMMENT = "RapidDeploy";
	
	@Inject
	private ServerRepository serverRepository;
	@Inject
	private ProjectRepository projectRepository;
    @Inject
    private ResourceService resourceService;
    
	/**
	 * Upgrades transport and cloud-provider plugins on every server found by display name. A
	 * DataAccessException is rethrown and ends the run with no summary. Any other failure is
	 * recorded as an ERROR for that server, and the loop goes on. The summary counts servers that
	 * had at least one upgraded plugin, so a server upgraded for both types counts once.
	 */
	@Override
	public List<Message> upgradeServerPlugins(boolean removeOldPluginData) {
		List<Message> msgs = new ArrayList<Message>();
		
		IPluginService pluginService = PluginServiceFactory.createPluginService();
		
		msgs.add(new Message(Severity.INFO, "Upgrade Server Plugins","Starting server plugin upgrades"));
		
		int index = 0;
		PluginType[] pluginTypes = new PluginType[]{PluginType.transport, PluginType.cloudProvider};
		for(String displayname : serverRepository.findAllServerDisplayNames()){
			Server server = serverRepository.findByName(displayname);
			
			try{
				if(updateServer(msgs, pluginService, pluginTypes, server, removeOldPluginData))
					index++;
			
			}catch(DataAccessException e){
				throw e;				
			}catch(Exception e){
				msgs.add(new Message(Severity.ERROR, "Upgrade Server Plugins","There was an error upgrading the plugin for server named: " + displayname + ".  " + e.getMessage()));
			}
		}
		
		if(index == 0){
			msgs.add(new Message(Severity.INFO, "Upgrade Server Plugins", "No servers found that require plugin upgrades."));
		}else{
			msgs.add(new Message(Severity.INFO, "Upgrade Server Plugins","Successfully upgraded " + Integer.toString(index) + " server(s) plugin(s)."));
		}
		
		msgs.add(new Message(Severity.INFO, "Upgrade Server Plugins","Ended server plugin upgrades"));

		return msgs;
	}
	
	/**
	 * Batch helper that asks the plugin service, for each requested type, to upgrade the server's
	 * stored plugin data; a null reply means nothing to upgrade for that type. The server is saved
	 * once, only if some type was upgraded. A server with no plugin data set returns false
	 * untouched. Unlike the public updateServer, it neither sets the server's handler and selected
	 * plugin name nor calls init a second time.
	 */
	private boolean updateServer(List<Message> msgs,
			IPluginService pluginService, PluginType[] pluginTypes,
			Server server, boolean removeOldPluginData) {
		boolean hasUpgradedPlugin = false;
		PluginDataSet pluginDataSet = server.getPluginDataSet();
		
		if(pluginDataSet != null){
			for(PluginType pluginType : pluginTypes){
				IPluginFunction upgradedPlugin = pluginService.upgradePluginByTypeAndData(pluginType, pluginDataSet);
				
				if(upgradedPlugin != null){
					// init runs before the stored XML is rewritten, so it still sees the server's
					// previous plugin data.
					upgradedPlugin.init(server);
					updateXmlfromPlugin(upgradedPlugin, pluginDataSet, removeOldPluginData);
					hasUpgradedPlugin = true;
					msgs.add(new Message(Severity.INFO, "Server Transport Plugin Upgrade","Upgraded the server [" + server.getDisplayname() + "] to " + pluginType.name() + " plugin name [" + upgradedPlugin.getPluginName() + "]."));
				}

			}
			
			if(hasUpgradedPlugin){
				serverRepository.save(server);
			}
		}
		
		return hasUpgradedPlugin;
	}

	/**
	 * Same flow as upgradeServerPlugins, but for SCM and artifact plugins over every project from
	 * findAll(false). Repository failures end the run, other failures are reported per project,
	 * and the count is the number of projects that changed.
	 */
	@Override
	public List<Message> upgradeProjectPlugins(boolean removeOldPluginData) {
		List<Message> msgs = new ArrayList<Message>();
		
		IPluginService pluginService = PluginServiceFactory.createPluginService();
		
		msgs.add(new Message(Severity.INFO, "Upgrade Project Plugins","Starting Project plugin upgrades"));
		
		PluginType[] pluginTypes = new PluginType[]{PluginType.scm, PluginType.artifact};
		
		int index = 0;
		for(Project project : projectRepository.findAll(false)){
			
			try{				
				if(updateProject(msgs, pluginService, pluginTypes, project, removeOldPluginData))
					index++;
			
			}catch(DataAccessException e){
				throw e;				
			}catch(Exception e){
				msgs.add(new Message(Severity.ERROR, "Upgrade Project Plugins","There was an error upgrading the plugin for project named: " + project.getName() + ". " + e.getMessage()));
			}
		}
		
		if(index == 0){
			msgs.add(new Message(Severity.INFO, "Upgrade Project Plugins", "No projects found that require plugin upgrades."));
		}else{
			msgs.add(new Message(Severity.INFO, "Upgrade Project Plugins","Successfully upgraded " + Integer.toString(index) + " project(s) plugin(s)."));
		}
		
		msgs.add(new Message(Severity.INFO, "Upgrade Project Plugins","Ended Project plugin upgrades"));
		
		log.info("All plugins for all projects have been updated");
		
		return msgs;
	}

	/**
	 * Project counterpart of the private updateServer. It saves the project once if any type
	 * changed, and it only logs when there was nothing to upgrade or no plugin data set.
	 */
	private boolean updateProject(List<Message> msgs,
			IPluginService pluginService, PluginType[] pluginTypes,
			Project project, boolean removeOldPluginData) {
		boolean hasUpgradedPlugin = false;
		PluginDataSet pluginDataSet = project.getPluginDataSet();
		if(pluginDataSet != null){
			for(PluginType pluginType : pluginTypes){
				
				IPluginFunction upgradedPlugin = pluginService.upgradePluginByTypeAndData(pluginType, pluginDataSet);
				
				if(upgradedPlugin != null){							
					upgradedPlugin.init(project);
					
					updateXmlfromPlugin(upgradedPlugin, pluginDataSet, removeOldPluginData);
					hasUpgradedPlugin = true;
					msgs.add(new Message(Severity.INFO, "Project Product Plugin Upgrade", "Upgraded the project [" + project.getName() + "] to " + pluginType.name() + " plugin name [" + upgradedPlugin.getPluginName() + "]."));
				}
			}
			
			if(hasUpgradedPlugin){
				projectRepository.save(project);
				log.info("All plugins for project " + project.getName() + " have been updated succesfully");
			}else{
				log.info("There was no plugin to update for project " + project.getName());
			}
		}else{
			log.info("No plugin data found for project " + project.getName());
		}
		
		return hasUpgradedPlugin;
	}
    
	/**
	 * For each resource in the global list, this retypes the resource when its type resolves to no
	 * plugin, upgrades the plugin data of Transport and CloudProvider resources, and pushes the
	 * type into every project's copy of the list. The data and reference steps run whether or not
	 * the resource was retyped. Every exception is caught per resource, repository errors
	 * included. Only retyped resources are counted and written back. A failed write is reported,
	 * but the success message still follows.
	 */
	@Override
	public List<Message> upgradeResourcePlugins() {
		List<Message> msgs = new ArrayList<Message>();
		
		IPluginService pluginService = PluginServiceFactory.createPluginService();
		
		msgs.add(new Message(Severity.INFO, "Upgrade Resource Plugins","Starting Resource plugin upgrades"));
		
		int index = 0;
		
        final ResourceList resourceList = this.resourceService.getResourceList();
        final List<Resource> updatedResources = new ArrayList<>();
        
		for(Resource resource : resourceList.getResources()){
			
			try{
				if(updateResource(pluginService, resource)){
					msgs.add(new Message(Severity.INFO, "Resource Plugin Upgrade","Upgraded the resource [" + resource.getName() + "] to " + PluginType.resource.name() + " plugin name [" + resource.getResourceType() + "]."));
					updatedResources.add(resource);
					index++;
				}
				
				// Looked up after updateResource, which may have just changed the resource type.
				final IPluginResource resourcePlugin = ResourceHandlerFactory.getResourcePluginImpl(resource);
				
				if(resourcePlugin != null && (resource.getResourceFormat().equals(ResourceFormat.Transport) || resource.getResourceFormat().equals(ResourceFormat.CloudProvider))){
					msgs.addAll(updateResourcePluginData(pluginService, resource, resourcePlugin.getResourceManager()));
				}
				
				msgs.addAll(updateResourceReferences(pluginService, resource));
				
			}catch(Exception e){
				msgs.add(new Message(Severity.ERROR, "Upgrade Resource Plugins","There was an error upgrading the plugin for resorce named: " + resource.getName() + ". " + e.getMessage()));
			}
		}
		
		if(index == 0){
			msgs.add(new Message(Severity.INFO, "Upgrade Resource Plugins", "No resources found that require plugin upgrades."));
		}else{
	        // Plugin data is saved by the PluginDataManager and references go to project files, so
	        // only retyped resources need replacing before the single writeFile.
	        for(Resource updatedResource : updatedResources){
	        	resourceList.replaceResource(updatedResource);	
	        }
	        
			try{
				resourceList.writeFile();
			}catch(Exception e){
				msgs.add(new Message(Severity.ERROR, "Upgrade Resource Plugins","ERROR: " + e.getMessage()));
			}
			msgs.add(new Message(Severity.INFO, "Upgrade Resource Plugins","Successfully upgraded " + Integer.toString(index) + " resorce(s) plugin(s)."));
		}
		
		msgs.add(new Message(Severity.INFO, "Upgrade Resource Plugins","Ended Resource plugin upgrades"));
		
		return msgs;
	}
    
	/**
	 * Runs the same three per-resource steps as upgradeResourcePlugins for one resource but never
	 * writes the global resource list; the new type is left on the passed Resource for the caller
	 * to save. Exceptions from the retype step propagate, while the data and reference steps
	 * report their own errors as messages.
	 */
	@Override
	public List<Message> updateResource(Resource resource) {
		List<Message> msgs = new ArrayList<Message>();
		final IPluginService pluginService = PluginServiceFactory.createPluginService();

		if(updateResource(pluginService, resource)){
			msgs.add(new Message(Severity.INFO, "Resource Plugin Upgrade","Upgraded the resource [" + resource.getName() + "] to " + PluginType.resource.name() + " plugin name [" + resource.getResourceType() + "]."));
		}
		
		final IPluginResource resourcePlugin = ResourceHandlerFactory.getResourcePluginImpl(resource);
		
		if(resourcePlugin != null && (resource.getResourceFormat().equals(ResourceFormat.Transport) || resource.getResourceFormat().equals(ResourceFormat.CloudProvider))){
			msgs.addAll(updateResourcePluginData(pluginService, resource, resourcePlugin.getResourceManager()));
		}
		
		msgs.addAll(updateResourceReferences(pluginService, resource));
		
		return msgs;
	}
	
	/**
	 * Acts only when the type is non-blank and getResourcePluginImpl finds no plugin for the
	 * resource. It scans every resource plugin whose isPluginType accepts the stored type and
	 * keeps the highest version. For example, with accepting plugins at 1.0 and 1.2, the 1.2
	 * plugin wins; on equal versions the first listed stays. The winner is initialised on the
	 * resource and its name becomes the new type, giving true; otherwise the resource is unchanged
	 * and false is returned.
	 */
	private boolean updateResource(IPluginService pluginService, Resource resource){
		
		if(StringUtils.isNotBlank(resource.getResourceType()) && ResourceHandlerFactory.getResourcePluginImpl(resource) == null){
			IPluginResource mayorResourcePlugin = null;
			List<IPluginFunction> plugins = pluginService.getPluginsByType(PluginType.resource);
			for(IPluginFunction iPluginFunction : plugins){
				if(iPluginFunction instanceof IPluginResource){
					final IPluginResource resourcePlugin = (IPluginResource)iPluginFunction;
					if(resourcePlugin.isPluginType(resource.getResourceType())){
						if(mayorResourcePlugin == null || Version.compareTo(resourcePlugin.getPluginVersion(), mayorResourcePlugin.getPluginVersion()) > 0){
							mayorResourcePlugin = resourcePlugin;
						}
					}
				}
			}
			
			if(mayorResourcePlugin != null){
				mayorResourcePlugin.init(resource);
				resource.setResourceType(mayorResourcePlugin.getPluginName());
				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Only a PluginDataManager is handled; other managers yield no messages. For each stored entry
	 * it picks the highest-version plugin of that entry's type whose name matches by
	 * comparePluginNames, and queues it if its version string differs case-sensitively from the
	 * stored one. The queued plugins are applied with old-data removal on, and the result is saved
	 * once through the manager, whose messages are returned. Any exception becomes a single ERROR
	 * message.
	 */
	private List<Message> updateResourcePluginData(IPluginService pluginService, Resource resource, ResourceManager<?> resourceManager){
		List<Message> msgs = new ArrayList<Message>();
		
		try{

			if(resourceManager instanceof PluginDataManager){
				ProjectPlugins projectPlugins = ((PluginDataManager)resourceManager).read();
				
				if(projectPlugins != null && CollectionUtils.isNotEmpty(projectPlugins.getProjectPlugins())){
					List<IPluginFunction> updatedPlugins = new ArrayList<IPluginFunction>();
					
					//find most up to date plugin
					for(ProjectPlugin projectPlugin : projectPlugins.getProjectPlugins()){
						IPluginFunction updatedPlugin = null;
						List<IPluginFunction> plugins = pluginService.getPluginsByType(projectPlugin.getPluginType());
						
						for(IPluginFunction plugin : plugins){
							// Example: a stored entry at 2.0 with matching plugins at 1.9 and 2.1
							// picks 2.1, while a best match of exactly 2.0 leaves the entry alone.
							if(PluginServiceHelper.comparePluginNames(plugin.getPluginName(), projectPlugin.getPluginName()) && (updatedPlugin == null || Version.compareTo(plugin.getPluginVersion(), updatedPlugin.getPluginVersion()) > 0)){
								updatedPlugin = plugin;
							}
						}
						
						if(updatedPlugin != null && !Strings.CS.equals(projectPlugin.getPluginVersion(), updatedPlugin.getPluginVersion())){
							updatedPlugin.init(resource);
							updatedPlugins.add(updatedPlugin);
						}
					}
					
					boolean updated = false;
					//Update XML Representation with new plugin info
					for(IPluginFunction updatedPlugin : updatedPlugins){
						// Each call returns a new wrapper over the same list it has already
						// modified, or null when no active entry matched, so carrying the result
						// forward lets later plugins build on earlier changes.
						ProjectPlugins updatedProjectPlugins = updateXmlfromPlugin(updatedPlugin, projectPlugins, true);
						
						if(updatedProjectPlugins != null){
							projectPlugins = updatedProjectPlugins;
							msgs.add(new Message(Severity.INFO, "Resource Plugin Data Upgrade","Upgraded the Resource [" + resource.getName() + "] Plugin Data [" + updatedPlugin.getPluginName() + "]."));
							
							updated = true;
						}
					}
			        
					if(updated){
						msgs.addAll(((PluginDataManager)resourceManager).save(projectPlugins));
					}
				}
			}			        
		}catch(Exception e){
			msgs.add(new Message(Severity.ERROR, "Resource Plugin Data", "Error: " + e.getMessage()));
		}
		
		return msgs;
	}
	
	/**
	 * Project names come from the resource's scopes and go into a set, so a project with several
	 * scopes is handled once. Each project's resource list is reloaded from its file. If that list
	 * holds a resource of the same name with a different type, the type is copied in and the whole
	 * list is reserialised and written back. A missing project, or any other failure, adds an
	 * ERROR message, and the loop moves to the next project.
	 */
	private List<Message> updateResourceReferences(IPluginService pluginService, Resource resource){
		List<Message> msgs = new ArrayList<Message>();
		
		//Get reference for each project
		Set<String> projectNames = new HashSet<String>();
		for(ProjectResourceScope scope : resource.getProjectResourceScopes()){
			projectNames.add(scope.getProjectName());
		}
		
		for(String projectName : projectNames){
			try{
				//Get Project
				Project project = this.projectRepository.loadProjectByName(projectName);
				
				final File projectResourceFile = new File(ProjectFilesHelper.getResourcesFilePath(project));
				// The list written back below is this one read from the project's own file, so its
				// other entries are kept as they are on disk.
				project.setResourceList(ResourceList.load(projectResourceFile.getAbsolutePath()));
				
				final Resource projectResource = project.getResourceList().getResourceByName(resource.getName());
				
				// A project whose copy already has this type, or has no resource of this name, is
				// left untouched and gets no message.
				if(projectResource != null && !Strings.CS.equals(projectResource.getResourceType(), resource.getResourceType())){
			        projectResource.setResourceType(resource.getResourceType());
			        
			        String resourceListXml = ObjectToXMLFileWriter.objectToXml(project.getResourceList(), true);
			        
			        final IPluginScm scmHandler = CmHandlerFactory.getCmType(project);
			        // The file changes only between checkout and checkin, with start and complete
			        // around the whole sequence. If any step throws, the remaining steps are
			        // skipped and the error is reported for this project.
			        scmHandler.startCmOperation(projectResourceFile, DEFAULT_CM_COMMENT);
			        scmHandler.checkout(projectResourceFile, DEFAULT_CM_COMMENT);
			        FileServices.setContents(projectResourceFile, resourceListXml);
			        scmHandler.checkin(projectResourceFile, DEFAULT_CM_COMMENT);
			        scmHandler.completeCmOperation(projectResourceFile,  DEFAULT_CM_COMMENT);
			        
			        msgs.add(new Message(Severity.INFO, "Resource Reference Plugin", "Resource [" + resource.getName() + "], Project reference [" + projectName + "] has been upgraded."));
				}
				
			}catch(EmptyResultDataAccessException e){
				msgs.add(new Message(Severity.ERROR, "Resource Reference Plugin", "Resource [" + resource.getName() + "], Project reference [" + projectName + "] does not exist."));
			}catch(Exception e){
				msgs.add(new Message(Severity.ERROR, "Resource Reference Plugin", "Error: " + e.getMessage()));
			}
		}
		
		return msgs;
	}

	/**
	 * Runs the server, project and resource upgrades in one pass with a single counter. Unlike the
	 * separate methods, every exception is caught and recorded, so one failure never stops the
	 * run.
	 */
	@Override
	public List<Message> upgradeAllPlugins(boolean removeOldPluginData) {
		List<Message> msgs = new ArrayList<Message>();
		
		IPluginService pluginService = PluginServiceFactory.createPluginService();
		
		log.info("Starting all plugin upgrades");
		
		msgs.add(new Message(Severity.INFO, "Upgrade All Plugins","Starting all plugin upgrades"));
		
		int index = 0;
		PluginType[] serverPluginTypes = new PluginType[]{PluginType.transport, PluginType.cloudProvider};
		for(String displayname : serverRepository.findAllServerDisplayNames()){
			Server server = serverRepository.findByName(displayname);
			
			try{			
				if(updateServer(msgs, pluginService, serverPluginTypes, server, removeOldPluginData)){
					index++;
					log.info("Server " + displayname + " updated");
				}
			}catch(Exception e){
				msgs.add(new Message(Severity.ERROR, "Upgrade All Plugins","There was an error upgrading the plugin for server named: " + displayname + ".  " + e.getMessage()));
			}
		}
		
		PluginType[] projectPluginTypes = new PluginType[]{PluginType.scm, PluginType.artifact};
		for(Project project : projectRepository.findAll(false)){
			
			try{				
				if(updateProject(msgs, pluginService, projectPluginTypes, project, false))
					index++;
			
			}catch(Exception e){
				msgs.add(new Message(Severity.ERROR, "Upgrade Project Plugins","There was an error upgrading the plugin for project named: " + project.getName() + ". " + e.getMessage()));
			}
		}
		
		final ResourceList resourceList = this.resourceService.getResourceList();
        final List<Resource> updatedResources = new ArrayList<>();
        
		for(Resource resource : resourceList.getResources()){
			
			try{
				if(updateResource(pluginService, resource)){
					msgs.add(new Message(Severity.INFO, "Resource Plugin Upgrade","Upgraded the resource [" + resource.getName() + "] to " + PluginType.resource.name() + " plugin name [" + resource.getResourceType() + "]."));
					index++;
				}
				
				final IPluginResource resourcePlugin = ResourceHandlerFactory.getResourcePluginImpl(resource);
				
				if(resourcePlugin != null && (resource.getResourceFormat().equals(ResourceFormat.Transport) || resource.getResourceFormat().equals(ResourceFormat.CloudProvider))){
					msgs.addAll(updateResourcePluginData(pluginService, resource, resourcePlugin.getResourceManager()));
				}
				
				// Any resource whose retype and plugin lookup did not throw is queued. The global
				// list file is therefore rewritten whenever at least one resource got this far,
				// even if none was retyped.
				updatedResources.add(resource);
				
				msgs.addAll(updateResourceReferences(pluginService, resource));
				
			}catch(Exception e){
				msgs.add(new Message(Severity.ERROR, "Upgrade Resource Plugins","There was an error upgrading the plugin for resorce named: " + resource.getName() + ". " + e.getMessage()));
			}
		}

		if(!updatedResources.isEmpty()){
	        for(Resource updatedResource : updatedResources){
	        	resourceList.replaceResource(updatedResource);	
	        }
	        
			try{
				resourceList.writeFile();
			}catch(Exception e){
				msgs.add(new Message(Severity.ERROR, "Upgrade Resource Plugins","ERROR: " + e.getMessage()));
			}
		}
		
		String message;
		// The count mixes kinds: two changed servers plus one retyped resource report 3.
		if(index == 0){
			message = "No servers, installations, projects or resources found that require plugin upgrades.";
			log.info(message);
			msgs.add(new Message(Severity.INFO, "Upgrade All Plugins", "No servers, installations, projects or resources found that require plugin upgrades."));
		}else{
			message = "Successfully upgraded " + Integer.toString(index) + " plugin(s).";
			log.info(message);
			
			msgs.add(new Message(Severity.INFO, "Upgrade All Plugins", message));
		}
		
		message = "Ended all plugin upgrades";
		log.info(message);
		
		msgs.add(new Message(Severity.INFO, "Upgrade All Plugins","Ended all plugin upgrades"));
		
		return msgs;
	}
	
	/**
	 * When no active entry matched the plugin, the null result leaves the stored XML exactly as it
	 * was.
	 */
	private void updateXmlfromPlugin(IPluginFunction plugin, PluginDataSet pluginDataSet, boolean removeOldPluginData){
		ProjectPlugins projectPlugins = XMLFileToObjectReader.xmlToObject(ProjectPlugins.class, pluginDataSet.getPluginData());
		ProjectPlugins updatedProjectPlugins = updateXmlfromPlugin(plugin, projectPlugins, removeOldPluginData);
		
		if(updatedProjectPlugins != null){
			pluginDataSet.setPluginData(ObjectToXMLFileWriter.objectToXml(updatedProjectPlugins));
		}

    }
	
	/**
	 * The first active entry of the plugin's type whose name matches by comparePluginNames is
	 * deactivated. An entry of that type with exactly the plugin's name is reused; otherwise a new
	 * one is built from the plugin's class, name, type and version and appended. The chosen entry
	 * is activated and given the old entry's data translated for the new plugin. With
	 * removeOldPluginData, every inactive entry of any type is dropped. Returns a new wrapper over
	 * the same list, or null with nothing changed when no active entry matched.
	 */
	private ProjectPlugins updateXmlfromPlugin(IPluginFunction plugin, ProjectPlugins projectPlugins, boolean removeOldPluginData) {
		
		List<ProjectPlugin> projectPluginList = projectPlugins.getProjectPlugins();
		
		// A missing list behaves as empty: no active entry can be found, so null is returned.
		if(projectPluginList == null){
			projectPluginList = new ArrayList<ProjectPlugin>();
		}
		
		ProjectPlugin currentlyActivePlugin = null;
		for(ProjectPlugin projectPlugin : projectPluginList){
			if(projectPlugin.getPluginType().name().equals(plugin.getPluginType().name()) && PluginServiceHelper.comparePluginNames(projectPlugin.getPluginName(), plugin.getPluginName()) && projectPlugin.isActive()){
				currentlyActivePlugin = projectPlugin;
				break;
			}
		}
		
		if(currentlyActivePlugin != null){
			currentlyActivePlugin.setActive(false);
			
			ProjectPlugin previousVersionProjectPlugin = null;
			for(ProjectPlugin projectPlugin : projectPluginList){
				// Matching here is exact, unlike comparePluginNames above. The match can be the
				// entry just deactivated, which then simply becomes active again.
				if(projectPlugin.getPluginType().name().equals(plugin.getPluginType().name()) && projectPlugin.getPluginName().equals(plugin.getPluginName())){
					//plugin of same version found, use its data
					previousVersionProjectPlugin = projectPlugin;
					break;
				}
			}
			
			ProjectPlugin updatedProjectPlugin = null;
			if(previousVersionProjectPlugin != null){
				updatedProjectPlugin = previousVersionProjectPlugin;
			}else{
				updatedProjectPlugin = new ProjectPlugin();
				updatedProjectPlugin.setClassname(plugin.getClass().getName());
				updatedProjectPlugin.setPluginName(plugin.getPluginName());
				updatedProjectPlugin.setPluginType(plugin.getPluginType());
				updatedProjectPlugin.setPluginVersion(plugin.getPluginVersion());
			}
			updatedProjectPlugin.setActive(true);
			// Translation always starts from the deactivated entry's data, so a reused entry's
			// earlier data is replaced.
			updatedProjectPlugin.setData(
					PluginServiceHelper.translatePluginData(
							currentlyActivePlugin.getPluginName(), currentlyActivePlugin.getData(),
							plugin.getPluginName(), plugin.getPluginData()
							)
					);
			
			
			if(log.isDebugEnabled()){
				log.debug("Previous Plugin Name: " + currentlyActivePlugin.getPluginName());
				log.debug("Previous Plugin Version: " + currentlyActivePlugin.getPluginVersion());
				log.debug("Previous Plugin Type: " + currentlyActivePlugin.getPluginType());
				log.debug("Previous Plugin Active Status: true");
				
				log.debug("Updated Plugin Name: " + updatedProjectPlugin.getPluginName());
				log.debug("Updated Plugin Version: " + updatedProjectPlugin.getPluginVersion());
				log.debug("Updated Plugin Type: " + updatedProjectPlugin.getPluginType());
				log.debug("Updated Plugin Active Status: " + updatedProjectPlugin.isActive());
			}
			
			if(previousVersionProjectPlugin == null){
				projectPluginList.add(updatedProjectPlugin);
			}
			
			// Example: with A active and B inactive of another type, upgrading A to A2 gives A
			// inactive, B inactive and A2 active, and removal then leaves only A2.
			if(removeOldPluginData){
				Iterator<ProjectPlugin> iterator = projectPluginList.iterator();
				while(iterator.hasNext()){
					if(!iterator.next().isActive()){
						iterator.remove();
					}
				}
			}
	
			ProjectPlugins updatedProjectPlugins = new ProjectPlugins();
			updatedProjectPlugins.setProjectPlugins(projectPluginList);
			
			return updatedProjectPlugins;
		}
		
		return null;
	}
	

	@Override
	public void cleanUpPluginXML(PluginDataSet pluginDataSet){
		ProjectPlugins projectPlugins = XMLFileToObjectReader.xmlToObject(ProjectPlugins.class, pluginDataSet.getPluginData());
		
		if(projectPlugins != null && CollectionUtils.isNotEmpty(projectPlugins.getProjectPlugins())){
			
			Map<String, ProjectPlugin> latestPluginsMap = new HashMap<String, ProjectPlugin>();
			for(ProjectPlugin plugin : projectPlugins.getProjectPlugins()){
				String name = plugin.getPluginName().replaceAll(plugin.getPluginVersion(), "");
				
				ProjectPlugin latestPlugin = latestPluginsMap.get(name);
				
				if(latestPlugin == null || Version.compareTo(latestPlugin.getPluginVersion(), plugin.getPluginVersion()) < 0){
					
					if(latestPlugin != null){
						log.debug("Cleaning Up Plugin Name: " + latestPlugin.getPluginName());
					}
					
					latestPluginsMap.put(name, plugin);
				}
			}
			
			projectPlugins.getProjectPlugins().retainAll(latestPluginsMap.values());
			pluginDataSet.setPluginData(ObjectToXMLFileWriter.objectToXml(projectPlugins));
		}
	}

	/**
	 * Always saves; the three-argument form can upgrade the project in memory only.
	 */
	@Override
	public List<Message> updateProject(Project project, boolean removeOldPluginData) {		
		return updateProject(project, removeOldPluginData, true);
	}

	/**
	 * Unlike the batch helper, this calls init again after the XML rewrite and points the
	 * project's handler and selected plugin name at the upgraded plugin. The project object is
	 * therefore ready to use even when saveChanges is false. The scm type is handled before
	 * artifact, and artifact reads the data set that scm may have just rewritten.
	 */
	@Override
	public List<Message> updateProject(Project project, boolean removeOldPluginData, boolean saveChanges) {
		List<Message> msgs = new ArrayList<Message>();
		
		PluginDataSet pluginDataSet = project.getPluginDataSet();
		if(pluginDataSet != null){
			boolean hasUpgradedPlugin = false;
			final IPluginService pluginService = PluginServiceFactory.createPluginService();
			PluginType[] pluginTypes = new PluginType[]{PluginType.scm, PluginType.artifact};
			for(PluginType pluginType : pluginTypes){
				IPluginFunction upgradedPlugin = pluginService.upgradePluginByTypeAndData(pluginType, pluginDataSet);
				
				if(upgradedPlugin != null){							
					upgradedPlugin.init(project);//this is done to translate data to new plugin in init function
					updateXmlfromPlugin(upgradedPlugin, pluginDataSet, removeOldPluginData);
					upgradedPlugin.init(project);//call init again after updating plugin xml column so the new plugin is ready for use
					hasUpgradedPlugin = true;
					
					//Update Plugin Reference based on plugin type
					if(pluginType.equals(PluginType.scm)){
						project.setScmHandler((IPluginScm)upgradedPlugin);
						project.setSelectedScmPluginName(upgradedPlugin.getPluginName());
					}else if(pluginType.equals(PluginType.artifact)){
						project.setArtifactHandler((IPluginArtifact)upgradedPlugin);
						project.setSelectedArtifactPluginName(upgradedPlugin.getPluginName());
					}
					
					msgs.add(new Message(Severity.INFO, "Project Product Plugin Upgrade","Upgraded the project [" + project.getName() + "] to " + pluginType.name() + " plugin name [" + upgradedPlugin.getPluginName() + "]."));
				}
			}
			
			// With saveChanges false nothing is persisted, even after an upgrade, but the messages
			// are still returned.
			if(saveChanges){
				if(hasUpgradedPlugin){
					projectRepository.save(project);
					if(log.isDebugEnabled()){
						log.debug("All plugins for project " + project.getName() + " have been updated succesfully");
					}				
				}else if(log.isDebugEnabled()){
					log.debug("There was no plugin to update for project " + project.getName());
				}
			}
		}else if(log.isDebugEnabled()){
			log.debug("No plugin data found for project " + project.getName());
		}
		
		return msgs;
	}

	/**
	 * Saving form of the three-argument updateServer.
	 */
	@Override
	public List<Message> updateServer(Server server, boolean removeOldPluginData) {
		return updateServer(server, removeOldPluginData, true);
	}

	@Override
	public List<Message> updateServer(String serverName, boolean removeOldPluginData) {
		return updateServer(serverName, removeOldPluginData, true);
	}	

	/**
	 * A name with no server raises EmptyResultDataAccessException, which becomes a single ERROR
	 * message; other exceptions propagate.
	 */
	@Override
	public List<Message> updateServer(String serverName, boolean removeOldPluginData, boolean saveChanges) {
		List<Message> msgs = new ArrayList<Message>();
		
		try{
			msgs.addAll(updateServer(serverRepository.findByName(serverName), removeOldPluginData, saveChanges));
		}catch(EmptyResultDataAccessException e){
			msgs.add(new Message(Severity.ERROR, "Server Transport Plugin Upgrade","Server [" + serverName + "] not found."));
		}

		return msgs;
	}

	/**
	 * Mirrors the three-argument updateProject: init runs before and after the XML rewrite, then
	 * the server's handler and selected plugin name for that type are set. The server is saved
	 * only if something was upgraded and saveChanges is true. A server with no plugin data set
	 * returns no messages.
	 */
	@Override
	public List<Message> updateServer(Server server, boolean removeOldPluginData,
			boolean saveChanges) {
		List<Message> msgs = new ArrayList<Message>();
		
		PluginDataSet pluginDataSet = server.getPluginDataSet();
		
		if(pluginDataSet != null){
			boolean hasUpgradedPlugin = false;
			PluginType[] pluginTypes = new PluginType[]{PluginType.transport, PluginType.cloudProvider};
			IPluginService pluginService = PluginServiceFactory.createPluginService();
			
			for(PluginType pluginType : pluginTypes){
				IPluginFunction upgradedPlugin = pluginService.upgradePluginByTypeAndData(pluginType, pluginDataSet);
				
				if(upgradedPlugin != null){
					upgradedPlugin.init(server);//this is done to translate data to new plugin in init function
					updateXmlfromPlugin(upgradedPlugin, pluginDataSet, removeOldPluginData);
					upgradedPlugin.init(server);//call init again after updating plugin xml column so the new plugin is ready for use
					hasUpgradedPlugin = true;
					
					//Update Plugin Reference based on plugin type
					if(pluginType.equals(PluginType.transport)){
						server.setTransportHandler(upgradedPlugin);
						server.setSelectedTransportPluginName(upgradedPlugin.getPluginName());
					}else if(pluginType.equals(PluginType.cloudProvider)){
						server.setCloudProviderHandler(upgradedPlugin);
						server.setSelectedCloudProviderPluginName(upgradedPlugin.getPluginName());
					}
					
					msgs.add(new Message(Severity.INFO, "Server Transport Plugin Upgrade","Upgraded the server [" + server.getDisplayname() + "] to " + pluginType.name() + " plugin name [" + upgradedPlugin.getPluginName() + "]."));
				}
			}
			
			if(hasUpgradedPlugin && saveChanges){
				serverRepository.save(server);
			}
		}
		
		return msgs;
	}
}
