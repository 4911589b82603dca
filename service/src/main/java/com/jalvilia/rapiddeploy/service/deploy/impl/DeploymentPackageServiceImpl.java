/*
 * Serves deployment packages for projects: it lists, fetches, names, creates, deletes and
 * annotates package archives held by each project's artifact repository plugin, and builds tree
 * and arc views from deployment job history. Reads go through fetchDeploymentPackages(project,
 * isLive), which uses the promotion store when the target environment is live and the build store
 * otherwise, and throws when that store is empty. Creation first runs prepareProject, which
 * updates the SCM working copy and checks the project files and resources. It then runs
 * configureDeploymentPackage, which derives the next package name from the highest existing one
 * and stamps the SCM revision. Permission checks inherited from AbstractService guard the create,
 * delete and edit entry points.
 */
package com.jalvilia.rapiddeploy.service.deploy.impl;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.deploy.ArcNode;
import com.jalvilia.rapiddeploy.domain.deploy.ArchiveType;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.deploy.ViewFilter;
import com.jalvilia.rapiddeploy.domain.deploy.ViewNode;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.DeploymentPackage;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.job.PackageCreationJobRequest;
import com.jalvilia.rapiddeploy.domain.job.PipelineJobRequest;
import com.jalvilia.rapiddeploy.domain.jobplan.AbstractJob;
import com.jalvilia.rapiddeploy.domain.jobplan.JobPlan;
import com.jalvilia.rapiddeploy.domain.jobplan.JobPlanData;
import com.jalvilia.rapiddeploy.domain.jobplan.Pipeline;
import com.jalvilia.rapiddeploy.domain.jobplan.PipelineStep;
import com.jalvilia.rapiddeploy.domain.log.RapidDeployLog;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginArtifact;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginResource;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginScm;
import com.jalvilia.rapiddeploy.domain.plugin.resource.ResourceManager;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.security.xml.Permissions;
import com.jalvilia.rapiddeploy.domain.xml.deploy.PackageInfoList;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceFormat;
import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceList;
import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.exceptions.FileExistsException;
import com.jalvilia.rapiddeploy.exceptions.NoPackagesInStoreException;
import com.jalvilia.rapiddeploy.exceptions.PackageNoFoundException;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.repository.job.JobRequestRepository;
import com.jalvilia.rapiddeploy.service.AbstractService;
import com.jalvilia.rapiddeploy.service.admin.EnvironmentService;
import com.jalvilia.rapiddeploy.service.admin.ProjectService;
import com.jalvilia.rapiddeploy.service.admin.ResourceService;
import com.jalvilia.rapiddeploy.service.artifactrepository.ArtifactRepositoryHandlerFactory;
import com.jalvilia.rapiddeploy.service.cm.CmHandlerFactory;
import com.jalvilia.rapiddeploy.service.deploy.DeploymentPackageService;
import com.jalvilia.rapiddeploy.service.deploy.DeploymentRequest;
import com.jalvilia.rapiddeploy.service.dictionary.DataDictionaryService;
import com.jalvilia.rapiddeploy.service.environment.EnvironmentValidationService;
import com.jalvilia.rapiddeploy.service.job.JobHandlerFactory;
import com.jalvilia.rapiddeploy.service.job.JobLateConfigHelper;
import com.jalvilia.rapiddeploy.service.job.impl.PackageCreationJobHandler;
import com.jalvilia.rapiddeploy.service.jobplan.JobPlanService;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.service.plugin.resource.ResourceHandlerFactory;
import com.jalvilia.rapiddeploy.utilities.bean.NaturalOrderComparator;
import com.jalvilia.rapiddeploy.utilities.lang.StringUtils;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.SortOrder;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.EmptyResultDataAccessException;

/**
 * Registered under the bean name deploymentPackageService. Collaborating services are
 * field-injected, while the SCM and artifact repository plugin handlers are looked up per project
 * on each call rather than held in fields.
 */
@Named("deploymentPackageService")
public class DeploymentPackageServiceImpl extends AbstractService implements DeploymentPackageService
{
    private static final Log log = LogFactory.getLog(DeploymentPackageServiceImpl.class);
    
    @Inject
    private EnvironmentService environmentService; 
    @Inject
    private ProjectService projectService;
    @Inject
    private ResourceService resourceService;
    @Inject
    private DataDictionaryService dataDictionaryService;
    @Inject
    private EnvironmentValidationService environmentValidationService;
    /**
     * The field shares its name with its type, so calls written as JobPlanService.findAll()
     * resolve to this injected instance, because a variable in scope obscures a type with the same
     * simple name.
     */
    @Inject
    private JobPlanService JobPlanService;
    @Inject
    private JobHandlerFactory jobHandlerFactory;
    /**
     * Loads job requests by id when building the dependency views, and queries successful
     * deployments by project and target.
     */
    @Inject
    private JobRequestRepository jobRequestRepository;
    
    /**
     * The request's node name is used as the server and its cell name as the environment when
     * choosing between the promotion and build stores.
     */
    @Override
    public List<DeploymentPackage> fetchDeploymentPackages(final DeploymentRequest deploymentRequest)
    {
        final Project project = projectService.loadProjectByName(deploymentRequest.getProjectName(), false, false, true);
        return fetchDeploymentPackages(project, deploymentRequest.getNodeName(), deploymentRequest.getCellName());
    }
    
    /**
     * With a null packageName the first package in the plugin's listing order is chosen; otherwise
     * an exact, case-sensitive name match is required. The chosen package's archive is downloaded
     * through the project's repository plugin, and its local path is stored on the package before
     * it is returned.
     */
    @Override
    public DeploymentPackage fetchDeploymentPackage(final Project project, final String serverName, final String environmentName,
            final String packageName) throws PackageNoFoundException
    {
        // Live only when both names are non-blank and the environment service marks that server
        // and environment as live; the flag picks the store searched and the wording of the
        // not-found error.
        final boolean isLive = isLive(serverName, environmentName);
        final List<DeploymentPackage> allPkgs = fetchDeploymentPackages(project, isLive);
        DeploymentPackage deploymentPackage = null;
        
        if (packageName != null)
        {
            if (CollectionUtils.isNotEmpty(allPkgs))
            {
                for (final DeploymentPackage pkg : allPkgs)
                {
                    if (pkg.getPackagename().equals(packageName))
                    {
                        deploymentPackage = pkg;
                        break;
                    }
                }
            }
        }
        else
        {
            if (CollectionUtils.isNotEmpty(allPkgs))
            {
                deploymentPackage = allPkgs.get(0);
            }
        }
        if (deploymentPackage != null)
        {
            final IPluginArtifact repositoryHandler = ArtifactRepositoryHandlerFactory
                    .getArtifactRepositoryType(project);
            final String archivePath = repositoryHandler.downloadArchive(deploymentPackage);
            if (log.isDebugEnabled())
            {
                log.debug("Got Archive path: \t" + archivePath);
            }
            // A null path from the plugin clears the package file rather than leaving any earlier
            // value on the package.
            if (archivePath != null)
            {
                deploymentPackage.setPackageFile(archivePath);
            }
            else
            {
                deploymentPackage.setPackageFile(null);
            }
        }
        else
        {
            // Reached only when no name matched, because an empty store listing has already thrown
            // NoPackagesInStoreException inside fetchDeploymentPackages.
            if (isLive)
            {
                throw new PackageNoFoundException("Package [" + packageName + "] does not exist for this project ["
                        + (project != null ? project.getName() : null) + "] in promotion store.");
            }
            else
            {
                throw new PackageNoFoundException("Package [" + packageName + "] does not exist for this project ["
                        + (project != null ? project.getName() : null) + "] in build store.");
            }
        }
        return deploymentPackage;
    }
    
    /**
     * The target name is split into a server display name and an environment name by
     * Server.parseDisplayName and Environment.parseName before the live-store decision is made.
     */
    @Override
    public DeploymentPackage fetchDeploymentPackage(final String projectName, final String targetName, final String packageName)
            throws PackageNoFoundException
    {
        final Project project = projectService.loadProjectByName(projectName, false, false, true);
        return fetchDeploymentPackage(project, Server.parseDisplayName(targetName), Environment.parseName(targetName),
                packageName);
    }
    
    /**
     * Returns one INFO message per package, with the package name as the message text, in the
     * order the repository plugin listed them.
     */
    @Override
    public List<Message> fetchDeploymentPackages(final String projectName, final String serverName, final String environmentName)
    {
        final Project project = projectService.loadProjectByName(projectName, false, false, true);
        final List<DeploymentPackage> packages = fetchDeploymentPackages(project, serverName, environmentName);
        
        final List<Message> messages = new ArrayList<Message>();
        for (final DeploymentPackage aPackage : packages)
        {
            messages.add(new Message(Severity.INFO, "Package name for project ["+ projectName +"], insfrastructure [" + serverName + "." + environmentName +"]",
                    aPackage.getPackagename()));
        }
        return messages;
    }
    
    /**
     * Any failure, including an unknown project or an empty store, yields an empty list and a
     * logged warning rather than an exception.
     */
    @Override
    public List<String> listDeploymentPackageNames(final String projectName, final boolean isLive)
    {
        List<String> packageNames;
        try {
            final Project project = projectService.loadProjectByName(projectName, false, false, true);
            final List<DeploymentPackage> packages = fetchDeploymentPackages(project, isLive);
            // The plugin's list is sorted in place with NaturalOrderComparator and then reversed,
            // so names come out in the reverse of that comparator's order.
            Collections.sort(packages, new NaturalOrderComparator());
            Collections.reverse(packages);
            packageNames = new ArrayList<String>();
            for (DeploymentPackage deploymentPackage : packages) {
                // By De Morgan's law this keeps a name unless it both ends with _INJECTED and
                // contains ten contiguous digits, which is the same exclusion
                // fetchLatestDeploymentPackage applies.
                if (!deploymentPackage.getPackagename().endsWith("_INJECTED") || !StringUtils.containsContiguousDigits(deploymentPackage.getPackagename(), 10))
                    packageNames.add(deploymentPackage.getPackagename());
            }
        } catch (Exception e) {
            packageNames = new ArrayList<String>();
            log.warn(e.getMessage());
        }        
        return packageNames;
    }
    
    @Override
    public DeploymentPackage fetchLatestDeploymentPackage(final String projectName, final String targetName)
            throws PackageNoFoundException
    {
        return fetchLatestDeploymentPackage(projectName, Server.parseDisplayName(targetName),
                Environment.parseName(targetName));
    }
    
    @Override
    public DeploymentPackage fetchLatestDeploymentPackage(final String projectName, final String serverName, final String environmentName)
            throws PackageNoFoundException
    {
        final Project project = projectService.loadProjectByName(projectName, false, false, true);
        return fetchLatestDeploymentPackage(project, serverName, environmentName);
    }
    
    /**
     * Unlike listDeploymentPackageNames, this method does not sort: it takes the first
     * non-injected package in the order the plugin returns, downloads its archive and returns it.
     * It returns null when every listed package is injected, while an empty store throws from
     * fetchDeploymentPackages instead.
     */
    private DeploymentPackage fetchLatestDeploymentPackage(final Project project, final String serverName, final String environmentName)
    {        
        final List<DeploymentPackage> packages = fetchDeploymentPackages(project, serverName, environmentName);
                
        if (CollectionUtils.isNotEmpty(packages))
        {
            // Injected packages are skipped
            for (DeploymentPackage deploymentPackage : packages) {
                if (deploymentPackage.getPackagename().endsWith("_INJECTED") && StringUtils.containsContiguousDigits(deploymentPackage.getPackagename(), 10))
                    continue;
                
                // The handler is looked up inside the loop, but the loop returns on its first
                // package that is not skipped, so at most one lookup and one download happen per
                // call.
                final IPluginArtifact repositoryHandler = ArtifactRepositoryHandlerFactory.getArtifactRepositoryType(project);
                final String archivePath = repositoryHandler.downloadArchive(deploymentPackage);
                deploymentPackage.setPackageFile(archivePath);
                return deploymentPackage;
            }
        }
        return null;
    }
    
    /**
     * A null project leaves isLive false, so the call below throws NoPackagesInStoreException with
     * the build-store wording.
     */
    private List<DeploymentPackage> fetchDeploymentPackages(final Project project, final String serverName, final String environmentName)
    {
        boolean isLive = false;
        
        if (project != null)
        {
            isLive = isLive(serverName, environmentName);
        }
        return fetchDeploymentPackages(project, isLive);
    }
    
    private boolean isLive(final String serverName, final String environmentName)
    {
        return org.apache.commons.lang3.StringUtils.isNotBlank(serverName) && org.apache.commons.lang3.StringUtils.isNotBlank(environmentName)
                && environmentService.isLiveEnvironment(serverName, environmentName);
    }
    
    /**
     * Never returns a null or empty list. A null project, or a plugin listing that is null or
     * empty, raises NoPackagesInStoreException naming the store that was searched.
     */
    private List<DeploymentPackage> fetchDeploymentPackages(final Project project, final boolean isLive)
    {       
        if (project != null)
        {
            IPluginArtifact plugin = ArtifactRepositoryHandlerFactory.getArtifactRepositoryType(project);
            List<DeploymentPackage> allPkgs = plugin.listDeploymentPackages(isLive);
            
            if (CollectionUtils.isNotEmpty(allPkgs))
                return allPkgs;
        }
        if (isLive)
        {
            throw new NoPackagesInStoreException("There is no packages in promotion store for the project [" + (project != null ? project.getName() : null) + "].");
        }
        else
        {
            throw new NoPackagesInStoreException("There is no packages in build store for the project [" + (project != null ? project.getName() : null) + "].");
        }
    }
    
    /**
     * Computes the next package without creating an archive. Because configureDeploymentPackage
     * receives no package, a name is always derived from the build store and the current SCM
     * revision is read.
     */
    @Override
    public DeploymentPackage getNewDeploymentPackage(final Project project) throws Exception
    {
        return configureDeploymentPackage(null, project);
    }
    
    @Override
    public DeploymentPackage getNewDeploymentPackage(final String projectName) throws Exception
    {
        final Project project = projectService.loadProjectByName(projectName, true, true, true);
        return getNewDeploymentPackage(project);
    }
    
    /**
     * Validates and prepares the project, derives the package name, then hands archive creation to
     * a PackageCreationJobHandler through job.request(). The returned messages report the job id
     * and description, or the first preparation or naming error.
     */
    @Override
    public List<Message> createDeploymentPackage(final String projectName, DeploymentPackage deploymentPackage)
    {
        final List<Message> msgs = new ArrayList<Message>();
        // Runs before the try block, so an authorization failure propagates unchanged instead of
        // being wrapped in a RapidDeployException.
        checkCurrentUserAuthorization(Permissions.PROJECT_PKG_ADD, projectName, null);
        
        try
        {
            final Project project = environmentValidationService.validateProject(projectName,true);
            
            msgs.addAll(prepareProject(project));
            // prepareProject reports problems as ERROR messages rather than exceptions, and any
            // one of them stops creation before a package name is computed.
            if (hasAnyErrorMessage(msgs))
                return msgs;
            
            // A caller-supplied package with a non-blank name keeps that name; otherwise the next
            // name is derived from the build store.
            deploymentPackage = configureDeploymentPackage(deploymentPackage, project);
            
            // A null name here means that incrementing the previous package name threw inside
            // preparePackageName.
            if (deploymentPackage.getPackagename() == null)
            {
                log.error("Could not set the new package name.");
                msgs.add(new Message(Severity.ERROR, "Create Package", "ERROR: Could not set the new package name."));
                return msgs;
            }
            final UserDetail currentUser = loadCurrentUser();
            // The factory result is cast to PackageCreationJobHandler. If the factory returned
            // another handler type, the ClassCastException is caught below and rethrown as a
            // RapidDeployException.
            final PackageCreationJobHandler job = (PackageCreationJobHandler) jobHandlerFactory
                    .create(new PackageCreationJobRequest(project.getName(), deploymentPackage.getPackagename(),
                            deploymentPackage.getArchiveType(), currentUser.getUsername()));
            job.setProject(project);
            job.setDeploymentPackage(deploymentPackage);
            job.setUserDetail(currentUser);
            job.request();
            if (log.isDebugEnabled())
            {
                log.debug("Job Requested: Package Creation, Job ID: " + job.getJobRequestId());
            }
            msgs.add(new Message(Severity.INFO, "Create Package", "INFO: Package Creation Job Id ["+ job.getJobRequestId() +
                    "] has been requested: " + job.getJobRequest().getDescription()));
        }
        catch (final FileExistsException e)
        {
            // A FileExistsException is reported as an ERROR message and the method returns
            // normally.
            log.error("Package already exists" + e.getMessage(), e);
            msgs.add(new Message(Severity.ERROR, "Create Package", "ERROR: Package already exists" + e.getMessage()));
        }
        catch (final Exception e)
        {
            // Every other failure is logged and rethrown wrapped in RapidDeployException, so
            // callers see an exception rather than messages.
            log.error("Package Creation failed " + e.getMessage(), e);
            throw new RapidDeployException("Package Creation failed " + e.getMessage(), e);
        }
        return msgs;
    }
    
    /**
     * Exception-throwing form used by createNewDeploymentPackage. On any ERROR message it writes
     * all the messages to the optional job log and aborts with CommandExecutionException.
     */
    private void prepareProject(Project project, RapidDeployLog logger) throws Exception
    {
        final List<Message> msgs = prepareProject(project);
        
        if (hasAnyErrorMessage(msgs))
        {
            if (logger != null)
            {
                logger.logMessages(msgs);
            }
            throw new CommandExecutionException("Failure on package creation.");
        }
    }

    /**
     * Checks run in a fixed order and most of them return at the first failure, so the result
     * usually holds a single ERROR message. The order is: project root, SCM update of the local
     * copy, readable orchestration, classpath, dictionary and resources files, then every project
     * resource existing globally with a plugin and a resource manager. Only after all of these
     * pass are dictionary-format resources pushed into the data dictionary, and its messages are
     * appended.
     */
    private List<Message> prepareProject(Project project)
    {
        final List<Message> msgs = new ArrayList<Message>();
        File projectRoot = new File(ProjectFilesHelper.getProjectRoot(project));
            
        if (!projectRoot.exists())
        {
            msgs.add(new Message(Severity.ERROR, "Create Package","ERROR: Project Root directory [" + projectRoot + "] does not exist."));
            return msgs;
        }
        
        if (!projectRoot.canRead())
        {
            msgs.add(new Message(Severity.ERROR, "Create Package","ERROR: Project Root directory [" + projectRoot + "] cannot be read."));
            return msgs;
        }
        
        if (!projectRoot.isDirectory())
        {
            msgs.add(new Message(Severity.ERROR, "Create Package","ERROR: Project Root directory [" + projectRoot + "] is not directory."));
        }

        final IPluginScm scmHandler = CmHandlerFactory.getCmType(project);
        
        try
        {         
            if (scmHandler == null) {
            	msgs.add(new Message(Severity.ERROR, "Create Package", "ERROR: Project SCM plugin not found."));
            	return msgs;
            }
            
            // The local copy is updated before the project files are checked, so the checks below
            // run against the refreshed files. Any exception here is logged and turned into an
            // ERROR message.
            scmHandler.updateLocalCopy(null, "Update prior to package creation");
        } 
        catch (Exception e)
        {
            log.error("Could not update the local copy of the file system prior to package creation.", e);
            msgs.add(new Message(Severity.ERROR, "Create Package","ERROR: Could not update the local copy of the file system prior to package creation."));
            return msgs;
        }
        
        File orchestrationFile = ProjectFilesHelper.getOrchestrationFile(project);
        
        // canRead is false for a missing file as well as an unreadable one, so absence and lack of
        // permission produce the same message. The same holds for the classpath, dictionary and
        // resources checks below.
        if (!orchestrationFile.canRead())
        {
            msgs.add(new Message(Severity.ERROR, "Create Package","ERROR: Project Orchestration file [" + orchestrationFile + "] cannot be read."));
            return msgs;
        }
        
        File classpathFile = new File(ProjectFilesHelper.getClasspathFilePath(project));
        
        if (!classpathFile.canRead())
        {
            msgs.add(new Message(Severity.ERROR, "Create Package","ERROR: Project Classpath file [" + classpathFile + "] cannot be read."));
            return msgs;
        }
        
        File dictionaryFile = ProjectFilesHelper.getDictionaryFile(project);
        
        if (!dictionaryFile.canRead())
        {
            msgs.add(new Message(Severity.ERROR, "Create Package","ERROR: Project Dictionary file [" + dictionaryFile + "] cannot be read."));
            return msgs;
        }
        
        File resourcesFile = new File(ProjectFilesHelper.getResourcesFilePath(project));
        
        if (!resourcesFile.canRead())
        {
            msgs.add(new Message(Severity.ERROR, "Create Package","ERROR: Project Resources file [" + resourcesFile + "] cannot be read."));
            return msgs;
        }
        
        // Gathers the resources whose global definition has Dictionary format, so the data
        // dictionary is updated once with all of them after every resource has passed validation.
        Collection<Resource> dictionaryResources = new ArrayList<>();
        final ResourceList projectResources = projectService.getResourceList(project);
        final ResourceList resources = resourceService.getResourceList();
        
        for (Resource projectResource : projectResources.getResources()) {
        	
        	// Project resources are matched by name against the global resource list. The global
        	// definition, not the project entry, supplies the type and format used below.
        	Resource resource = resources.getResourceByName(projectResource.getName());
        	if (resource == null) {
        		msgs.add(new Message(Severity.ERROR, "Create Package","ERROR: Project Resource ["+ projectResource.getName() + "] not found."));
        		return msgs;
        	}
        	
    		IPluginResource plugin = ResourceHandlerFactory.getResourcePluginImpl(resource);
    		if (plugin == null) {
    			msgs.add(new Message(Severity.ERROR, "Create Package","ERROR: Plugin [ + "+ resource.getResourceType() +"] not found in Project Resource [" + projectResource.getName() + "]."));
    			return msgs;
    		}
    		
    		ResourceManager<?> resourceManager = plugin.getResourceManager();
    		if (resourceManager == null) {
    			msgs.add(new Message(Severity.ERROR, "Create Package","ERROR: Resource Manage not found in Project Resource [" + projectResource.getName() + "]."));
    			return msgs;
    		}

    		if (resource.getResourceFormat().equals(ResourceFormat.Dictionary)) {
    			dictionaryResources.add(resource);
    		}
    		
        }
        
        // Runs only when at least one dictionary resource was found. Its messages are appended, so
        // callers' hasAnyErrorMessage checks also cover the dictionary update.
        if(CollectionUtils.isNotEmpty(dictionaryResources)) {
        	msgs.addAll(dataDictionaryService.updateProjectEntries(project, dictionaryResources));
        }
        
        return msgs;
    }
    
    /**
     * Resolves the project's SCM and artifact repository handlers and delegates to the overload
     * that takes them explicitly.
     */
    private DeploymentPackage configureDeploymentPackage(DeploymentPackage deploymentPackageToConfigure, final Project project) throws Exception
    {
        final IPluginScm scmHandler = CmHandlerFactory.getCmType(project);
        final IPluginArtifact repositoryHandler = ArtifactRepositoryHandlerFactory.getArtifactRepositoryType(project);
        
        return configureDeploymentPackage(deploymentPackageToConfigure, project, repositoryHandler, scmHandler);
    
    }

    /**
     * Fills in the package name when it is missing, and always stamps the current SCM revision and
     * the large-file flag; with no package given, that flag becomes false. Example: given null,
     * and a build store whose reversed sort puts app-0.0.3 first, the same app-0.0.3 object is
     * returned under the incremented name. An empty store instead gives a new jar package named
     * from the archive identifier.
     */
    protected DeploymentPackage configureDeploymentPackage(DeploymentPackage deploymentPackageToConfigure,
            final Project project, final IPluginArtifact repositoryHandler, final IPluginScm scmHandler) throws Exception
    {
        final boolean supportLargeFiles = deploymentPackageToConfigure == null ? false : deploymentPackageToConfigure.isSupportLargeFiles();
        final String commitNumber = scmHandler.getRevisionNumber();
        
        // Only a null package or a blank name triggers naming from the build store; a
        // caller-supplied name is kept as it is.
        if ((deploymentPackageToConfigure == null) || org.apache.commons.lang3.StringUtils.isBlank(deploymentPackageToConfigure.getPackagename()))
        {
            final boolean isFromPromotionStore = false;
            final DeploymentPackage previousDeploymentPackage = getPreviousDeploymentPackage(repositoryHandler
                    .listDeploymentPackages(isFromPromotionStore));
            // When no package was passed and the store already has one, the previous package
            // object itself is reused and renamed, so its other settings carry over to the new
            // package.
            deploymentPackageToConfigure = getOrCreateDeploymentPackage(deploymentPackageToConfigure, previousDeploymentPackage);
            String packageName = preparePackageName(previousDeploymentPackage, repositoryHandler.getArchiveIdentifier(), repositoryHandler.getPluginName());
            deploymentPackageToConfigure.setPackagename(packageName);
        }

        // The revision and the large-file flag are set on every path, including when the caller
        // supplied a name.
        deploymentPackageToConfigure.setRevisionNumber(commitNumber);
        deploymentPackageToConfigure.setSupportLargeFiles(supportLargeFiles);
        
        return deploymentPackageToConfigure;
    }

    /**
     * Returns the previous name with its last number incremented by
     * StringUtils.incrementLastNumeric, or the first name when the store was empty. Null is
     * returned when incrementing throws, and callers in this class treat a null name as failure.
     */
    private String preparePackageName(DeploymentPackage previousDeploymentPackage, String archiveIdentifier, String pluginName)
    {
        if (previousDeploymentPackage != null)
        {
            try
            {
                return StringUtils.incrementLastNumeric(previousDeploymentPackage.getPackagename());
            }
            catch (Exception e)
            {
                log.error("Could not increment the previous package name.", e);
                return null;
            }
        }
        
        return prepareFirstPackageName(archiveIdentifier, pluginName);
    }

    /**
     * Sorts the repository's list in place, reverses it and takes the head, so the previous
     * package is the last one under NaturalOrderComparator. An empty list gives null.
     */
    private DeploymentPackage getPreviousDeploymentPackage(final List<DeploymentPackage> deploymentPackListFromRepository)
    {
        final List<DeploymentPackage> deploymentPackList = deploymentPackListFromRepository;
        Collections.sort(deploymentPackList, new NaturalOrderComparator());
        Collections.reverse(deploymentPackList);
        return deploymentPackList.isEmpty() ? null : deploymentPackList.get(0);
    }

    /**
     * Priority runs from the given package, to the previous package in the store, to a new unnamed
     * jar package marked as not from the promotion store.
     */
    private DeploymentPackage getOrCreateDeploymentPackage(DeploymentPackage deploymentPackageToConfigure,
            DeploymentPackage previousDeploymentPackage)
    {
        if (deploymentPackageToConfigure != null) {
            return deploymentPackageToConfigure;
        } else if (previousDeploymentPackage != null)
        {
            return previousDeploymentPackage;
        }

        boolean isFromPromotionStore = false;
        return new DeploymentPackage(null, ArchiveType.jar, isFromPromotionStore);
    }

    /**
     * Example: identifier myapp with plugin name Nexus Repository gives myapp-0.0.1-SNAPSHOT. A
     * plugin name containing neither maven nor nexus, in any letter case, gives myapp-0.0.1.
     */
    private String prepareFirstPackageName(final String archiveIdentifier, String pluginName)
    {
        String packageName = archiveIdentifier + "-0.0.1";
        boolean isMavenPackage = pluginName.toLowerCase().contains("maven") || pluginName.toLowerCase().contains("nexus");
        
        if (isMavenPackage)
        {
            packageName += "-SNAPSHOT";
        }
        
        return packageName;
    }
    
    /**
     * The authorization check, project validation and deletion are outside any try, so their
     * failures propagate. The repository plugin's boolean result picks either a SUCCESS INFO
     * message or a WARNING.
     */
    @Override
    public List<Message> deleteDeploymentPackage(final String projectName, final DeploymentPackage deploymentPackage)
    {
        checkCurrentUserAuthorization(Permissions.PROJECT_PKG_DELETE, projectName, null);
        final List<Message> messages = new ArrayList<Message>();
        final Project project = environmentValidationService.validateProject(projectName,true);
        final IPluginArtifact repositoryHandler = ArtifactRepositoryHandlerFactory.getArtifactRepositoryType(project);
        if (repositoryHandler.deleteArchive(deploymentPackage))
        {
            messages.add(new Message(Severity.INFO, "Delete Package", "SUCCESS: The project package [" + deploymentPackage + "] has been deleted."));
        }
        else 
        {
            messages.add(new Message(Severity.WARNING, "Delete Package", "WARNING: The project package [" + deploymentPackage + "] has not been deleted."));
        }
        return messages;
    }
    
    /**
     * Reads the project's package info list and lets it merge the given package. The list is
     * written back only when setPackageInfo returns true. Any exception after the permission check
     * becomes an ERROR message instead of propagating.
     */
    @Override
    public List<Message> updateDeploymentPackageInfo(final String projectName, final DeploymentPackage deploymentPackage)
    {
        checkCurrentUserAuthorization(Permissions.PROJECT_PKG_EDIT, projectName, null);
        final List<Message> messages = new ArrayList<Message>();
        try
        {
            final Project project = environmentValidationService.validateProject(projectName,true);
            final PackageInfoList packageInfoList = ProjectFilesHelper.getPackagesInfo(project);
            if (packageInfoList.setPackageInfo(deploymentPackage, projectName))
            {
                ProjectFilesHelper.updatePackagesInfoList(project, packageInfoList);
                messages.add(new Message(Severity.INFO, "Update Package Information", 
                        "SUCCESS: The project package information has been updated."));    
            }
            else 
            {
                messages.add(new Message(Severity.WARNING, "Update Package Information", 
                        "WARNING: The project package information could not been updated."));   
            }
            
        }
        catch (Exception e)
        {
            log.error("Update Package Information ERROR: " + e.getMessage(), e);
            messages.add(new Message(Severity.ERROR, "Update Package Information", "ERROR: " + e.getMessage()));
        }
        return messages;
    }
    
    /**
     * Fetches the named package, which downloads its archive, from the store chosen by the target,
     * then reads its late properties through JobLateConfigHelper. IOException is wrapped in the
     * unchecked RapidDeployException, while PackageNoFoundException passes through.
     */
    @Override
    public List<EnvironmentProperty> loadLateProperties(final String projectName, final String targetName, final String packageName)
            throws PackageNoFoundException
    {
        final Project project = projectService.loadProjectByName(projectName, false, false, true);
        try
        {
            final DeploymentPackage jobPackage = fetchDeploymentPackage(project,Server.parseDisplayName(targetName),
                    Environment.parseName(targetName), packageName);
            return JobLateConfigHelper.loadLateProperties(project, targetName, jobPackage);
        }
        catch (final IOException e)
        {
            throw new RapidDeployException(e.getMessage(), e);
        }
    }

    /**
     * Passes null server and environment names, so isLive is false and the latest package always
     * comes from the build store; the target is used only when reading the properties. A null
     * package, returned when every listed package is injected, is passed on to JobLateConfigHelper
     * as it is.
     */
    @Override
    public List<EnvironmentProperty> loadLatePropertiesFromLatestPackage(final String projectName, final String targetName)
            throws PackageNoFoundException
    {
        try
        {
            final Project project = projectService.loadProjectByName(projectName, false, false, true);
            final DeploymentPackage jobPackage = fetchLatestDeploymentPackage(project, null, null);
            return JobLateConfigHelper.loadLateProperties(project, targetName, jobPackage);
        }
        catch (final IOException e)
        {
            throw new RapidDeployException(e.getMessage(), e);
        }
    }

    /**
     * Builds a tree of version, application, environment, server display name and host name from
     * deployment job requests. The first pass keeps only the most recent request per version,
     * node, environment and application, comparing request dates. The second pass nests the
     * surviving requests into maps, with the server host name, or the display name when that is
     * blank, as the leaf entry.
     */
    @Override
    public ViewNode buildVersionsTreeView(String rootNodeLabel, Collection<JobRequest> latestDeployments,
            ViewFilter filter)
    {
        Map<String, JobRequest> requestsMap = new HashMap<String, JobRequest>();
        for (JobRequest request : latestDeployments) {
            final String key = getRequestKey(JobRequest.getVersion(request), JobRequest.getNodeName(request), JobRequest.getEnvironmentName(request), JobRequest.getApplicationName(request));
            JobRequest lastRequest = requestsMap.get(key);
            // The strict before comparison keeps the request seen first when two requests share a
            // key and have equal request dates.
            if (lastRequest == null || lastRequest.getRequestDate().before(request.getRequestDate())) {
                requestsMap.put(key, request);            
            }
        }

        Map<String, Map<String, Map<String, Map<String, List<String>>>>> versionsMap = new HashMap<String, Map<String,Map<String,Map<String,List<String>>>>>();
        for (JobRequest request : requestsMap.values()) {
            Map<String, Map<String, Map<String, List<String>>>> applicationsMap = versionsMap.get(JobRequest.getVersion(request));
            if (applicationsMap == null) {
                applicationsMap = new HashMap<String, Map<String,Map<String,List<String>>>>();
                versionsMap.put(JobRequest.getVersion(request), applicationsMap);
            }
            Map<String, Map<String, List<String>>> environmentsMap = applicationsMap.get(JobRequest.getApplicationName(request));
            if (environmentsMap == null) {
                environmentsMap = new HashMap<String, Map<String,List<String>>>();
                applicationsMap.put(JobRequest.getApplicationName(request), environmentsMap);
            }
            Map<String, List<String>> serversMap = environmentsMap.get(JobRequest.getEnvironmentName(request));
            if (serversMap == null) {
                serversMap = new HashMap<String, List<String>>();
                environmentsMap.put(JobRequest.getEnvironmentName(request), serversMap);
            }
            List<String> hostnames = serversMap.get(JobRequest.getServerDisplayName(request));
            if (hostnames == null) {
                hostnames = new ArrayList<String>();
                serversMap.put(JobRequest.getServerDisplayName(request), hostnames);
            }
            // Falling back to the display name means every surviving request contributes exactly
            // one leaf entry.
            if (org.apache.commons.lang3.StringUtils.isNotBlank(JobRequest.getServerHostName(request))) {
                hostnames.add(JobRequest.getServerHostName(request));
            } else {
                hostnames.add(JobRequest.getServerDisplayName(request));
            }
        }
        return createVersionsNode(rootNodeLabel, filter, requestsMap, versionsMap);
    }

    /**
     * Walks the nested maps and adds a child only when the filter does not exclude it at that
     * level. Application, environment and server labels are abbreviated to 20 characters with
     * commons-lang abbreviate, while the full name is passed as the second constructor argument. A
     * node is still added when all of its children are later filtered out.
     */
    private ViewNode createVersionsNode(String rootNodeLabel, ViewFilter filter, 
            Map<String, JobRequest> requestsMap,
            Map<String, Map<String, Map<String, Map<String, List<String>>>>> versionsMap)
    {
        final ViewNode versionsNode = new ViewNode(rootNodeLabel, rootNodeLabel);
        if (CollectionUtils.isNotEmpty(versionsMap.entrySet())) {
            for (Entry<String, Map<String, Map<String, Map<String, List<String>>>>> versionEntry : versionsMap.entrySet()) {
                final String version = versionEntry.getKey();
                if (filter.isVersionFiltered(version))
                    continue;
                // getChild reuses an existing node of the same name. Since map keys are already
                // unique at each level, this matters mostly for host names repeated in a server's
                // list.
                ViewNode versionNode = versionsNode.getChild(version);
                if (versionNode == null) {
                    versionNode = new ViewNode(version, version);
                    versionsNode.add(versionNode);
                }
                if (CollectionUtils.isNotEmpty(versionEntry.getValue().entrySet())) {
                    for (Entry<String, Map<String, Map<String, List<String>>>> applicationEntry : versionEntry.getValue().entrySet()) {
                        final String applicationName = applicationEntry.getKey();
                        if (filter.isApplicationNameFiltered(applicationName))
                            continue;
                        ViewNode appNode = versionNode.getChild(applicationName);
                        if (appNode == null) {
                            appNode = new ViewNode(org.apache.commons.lang3.StringUtils.abbreviate(applicationName, 20), applicationName);
                            versionNode.add(appNode);
                        }
                        if (CollectionUtils.isNotEmpty(applicationEntry.getValue().entrySet())) {
                            for (Entry<String, Map<String, List<String>>> environmentEntry : applicationEntry.getValue().entrySet()) {
                                final String environmentName = environmentEntry.getKey();
                                if (filter.isEnvironmentNameFiltered(environmentName))
                                    continue;
                                ViewNode envNode = appNode.getChild(environmentName);
                                if (envNode == null) {
                                    envNode = new ViewNode(org.apache.commons.lang3.StringUtils.abbreviate(environmentName, 20), environmentName);
                                    appNode.add(envNode);
                                }
                                if (CollectionUtils.isNotEmpty(environmentEntry.getValue().entrySet())) {
                                    for (Entry<String, List<String>> serverEntry : environmentEntry.getValue().entrySet()) {
                                        final String displayname = serverEntry.getKey();
                                        if (filter.isServerDisplayNameFiltered(displayname))
                                            continue;
                                        ViewNode serverNode = envNode.getChild(displayname);
                                        if (serverNode == null) {
                                            serverNode = new ViewNode(org.apache.commons.lang3.StringUtils.abbreviate(displayname, 20), displayname);
                                            envNode.add(serverNode);
                                        }
                                        if (CollectionUtils.isNotEmpty(serverEntry.getValue())) {
                                            for (String hostname : serverEntry.getValue()) {
                                                if (filter.isServerHostNameFiltered(hostname))
                                                    continue;
                                                ViewNode hostnameNode = serverNode.getChild(hostname);
                                                if (hostnameNode == null) {
                                                    // The request is looked up again with a node name
                                                    // rebuilt by JobRequest.createNodeName from the
                                                    // display name and host name. When that rebuilt name
                                                    // does not equal the JobRequest.getNodeName used in
                                                    // the first pass, no leaf is added for the host.
                                                    JobRequest request = requestsMap.get(getRequestKey(version, JobRequest.createNodeName(displayname, hostname), environmentName, applicationName));
                                                    if (request != null) {                                                    
                                                        // The leaf's description names the requesting user
                                                        // and the request's start date.
                                                        hostnameNode = new ViewNode(hostname, 
                                                                "Hostname: " + hostname + " - Last deployment requested by " + 
                                                                request.getUserName() +" on " + String.valueOf(request.getStartDate()), true, true);
                                                        serverNode.add(hostnameNode);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return versionsNode;  
    }

    /**
     * Example: version app-1.2, node web01, environment DEV and application shop give
     * app-1.2_web01_DEV_shop. Both passes of the tree build use this method, so their keys match.
     */
    private String getRequestKey(String version, String nodeName, String environmentName, String applicationName)
    {
        return version + "_" + nodeName + "_" + environmentName + "_" + applicationName;
    }

    /**
     * Links each deployed version to the other versions deployed by the same pipeline job. Only
     * requests whose parent is a PipelineJobRequest contribute; every job id in every step of the
     * parent's pipeline, apart from the request's own id, is resolved to a version and added when
     * it differs. Example: a pipeline that ran job 5 deploying app-1.0 and job 6 deploying db-2.0
     * links app-1.0 to db-2.0 from request 5.
     */
    @Override
    public ArcNode[] buildDeployedDependenciesArcView(Collection<JobRequest> latestDeployments)
    {
        // The TreeMap keeps versions sorted, which fixes the order of the resulting arc nodes.
        Map<String, Set<String>> dependenciesMap = new TreeMap<String, Set<String>>();
        // Caches requests by id, seeded from the input as it is iterated, so parents and siblings
        // already seen are not reloaded from the repository.
        Map<Integer, JobRequest> requestsMap = new HashMap<Integer, JobRequest>();
        for (JobRequest request : latestDeployments) {
            requestsMap.put(request.getId(), request);
            final String version = JobRequest.getVersion(request);
            if (request.getParentJobId() != null) {
                JobRequest parentRequest = requestsMap.get(request.getParentJobId());
                if (parentRequest == null) {
                    parentRequest = jobRequestRepository.findById(request.getParentJobId());
                    requestsMap.put(parentRequest.getId(), parentRequest);
                }
                if (parentRequest instanceof PipelineJobRequest) {
                    Set<String> dependencies = dependenciesMap.get(version);
                    // An entry is created for every version with a pipeline parent, even if its
                    // set ends up empty; empty sets are dropped in createDependenciesArcNodes.
                    if (dependencies == null) {
                        dependencies = new TreeSet<String>();
                        dependenciesMap.put(version, dependencies); 
                    }
                    final PipelineJobRequest pipelineRequest = (PipelineJobRequest) parentRequest;
                    if (pipelineRequest.getJobData().getPipeline() != null) {
                        for (PipelineStep step : pipelineRequest.getJobData().getPipeline().getSteps()) {
                            for (AbstractJob job : step.getAllJobs()) {            
                                if (CollectionUtils.isNotEmpty(job.getJobIds())) {
                                    for (Integer jobId : job.getJobIds()) {
                                        if (!request.getId().equals(jobId)) {                                      
                                            JobRequest dependencyRequest = requestsMap.get(jobId);
                                            if (dependencyRequest == null) {
                                                dependencyRequest = jobRequestRepository.findById(jobId);
                                                requestsMap.put(jobId, dependencyRequest);
                                            }
                                            final String dependencyVersion = JobRequest.getVersion(dependencyRequest);
                                            if (!version.equals(dependencyVersion)) {
                                                dependencies.add(dependencyVersion);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return createDependenciesArcNodes(dependenciesMap);
    }

    /**
     * Predicts which versions each job plan pipeline would deploy together and links each of them
     * to all the others. Within a pipeline, the first job naming a project fixes that project's
     * version. LATEST VERSION and ROLLBACK resolve to the latest package, NEW VERSION resolves to
     * the next package name, and any other text is used as given. Resolved names are cached per
     * project across all plans.
     */
    @Override
    public ArcNode[] buildExpectedDependenciesArcView()
    {
        Map<String, Set<String>> dependenciesMap = new TreeMap<String, Set<String>>();
        Collection<JobPlan> jobPlans = JobPlanService.findAll();
        Map<String, String> latestVersions = new HashMap<String, String>();
        Map<String, String> newVersions = new HashMap<String, String>();
        if (CollectionUtils.isNotEmpty(jobPlans)) {
            for (JobPlan jobPlan : jobPlans) {
                final JobPlanData jobPlanData = JobPlanService.fetchJobPlanData(jobPlan, false); 
                if (jobPlanData != null) {
                    for (Pipeline pipeline : jobPlanData.getPipelines()) {
                        Map<String, String> versionsMap = new TreeMap<String, String>();
                        for (PipelineStep step : pipeline.getSteps()) {
                            for (AbstractJob job : step.getAllJobs()) {         
                                final String projectName = job.getProjectName();
                                if (org.apache.commons.lang3.StringUtils.isNotBlank(projectName) && !versionsMap.containsKey(projectName)) {
                                    final String version = job.getVersion();
                                    if (org.apache.commons.lang3.StringUtils.isNotBlank(version)) {
                                        // A failure for one project is logged and that project is
                                        // left out of the pipeline's map, while the other projects
                                        // still resolve.
                                        try {
                                            if (version.equals("LATEST VERSION") || version.equals("ROLLBACK")) {
                                                if (!latestVersions.containsKey(projectName)) {
                                                    final DeploymentPackage jobPackage = fetchLatestDeploymentPackage(projectName, AbstractJob.getTargetName(job));
                                                    // A null package, returned when only injected
                                                    // packages exist, is not cached, so later pipelines
                                                    // query the repository again.
                                                    if (jobPackage != null) {
                                                        latestVersions.put(projectName, jobPackage.getPackagename());
                                                        versionsMap.put(projectName, jobPackage.getPackagename());
                                                    }
                                                } else {
                                                    versionsMap.put(projectName, latestVersions.get(projectName));
                                                }                                        
                                            } else if (version.equals("NEW VERSION")) {
                                                if (!newVersions.containsKey(projectName)) {
                                                    final DeploymentPackage jobPackage = getNewDeploymentPackage(projectName);
                                                    if (jobPackage != null && jobPackage.getPackagename() != null) {
                                                        newVersions.put(projectName, jobPackage.getPackagename());
                                                        versionsMap.put(projectName, jobPackage.getPackagename());
                                                    }
                                                } else {
                                                    versionsMap.put(projectName, newVersions.get(projectName));
                                                }   
                                            } else {
                                                versionsMap.put(projectName, version);
                                            } 
                                        } catch (EmptyResultDataAccessException e) {
                                            log.warn(e.getMessage());
                                        } catch (PackageNoFoundException e) {
                                            log.warn(e.getMessage());
                                        } catch (NoPackagesInStoreException e) {
                                            log.warn(e.getMessage());
                                        } catch (Exception e) {
                                            log.error(e.getMessage(), e);
                                        }
                                    }
                                }
                            }
                        }
                        // A pipeline with a single resolved project has nothing to link. Example:
                        // A to a-1, B to b-2 and C to c-3 give a-1 linked to {b-2, c-3}, b-2 to
                        // {a-1, c-3} and c-3 to {a-1, b-2}, merged with the sets from earlier
                        // pipelines.
                        if (versionsMap.size() > 1) {
                            for (String version : versionsMap.values()) {
                                // The set is built from the map's values, so two projects sharing
                                // one version string collapse into one entry, and removing a
                                // version removes it for both.
                                Set<String> dependencies = new HashSet<String>(versionsMap.values());
                                dependencies.remove(version);
                                if (!dependenciesMap.containsKey(version)) {
                                    dependenciesMap.put(version, dependencies);
                                } else {
                                    dependenciesMap.get(version).addAll(dependencies);
                                }
                            }
                        }
                    }
                }
            }
        }
        return createDependenciesArcNodes(dependenciesMap);
    }

    /**
     * Emits one ArcNode per version with a non-empty dependency set, linked by name to each of its
     * dependencies. A dependency that is not itself a key gets its own standalone node, added once
     * for each version that references it.
     */
    private ArcNode[] createDependenciesArcNodes(Map<String, Set<String>> dependenciesMap)
    {
        List<ArcNode> nodes = new ArrayList<ArcNode>();
        for (Entry<String, Set<String>> dependencyEntry : dependenciesMap.entrySet()) {
            if (CollectionUtils.isNotEmpty(dependencyEntry.getValue())) {
                final String version = dependencyEntry.getKey();
                final ArcNode node = new ArcNode(getArcNodeName(version));
                for (String dependencyVersion : dependencyEntry.getValue()) {
                    final String arcNodeName = getArcNodeName(dependencyVersion);
                    if (!dependenciesMap.containsKey(dependencyVersion)) {
                        nodes.add(new ArcNode(arcNodeName));
                    }
                    node.add(arcNodeName);
                }
                nodes.add(node);
            }
        }
        return nodes.toArray(new ArcNode[nodes.size()]);
    }

    /**
     * Prefixes a group name taken from the text before the first dash, or before the first run of
     * digits followed by a dot. Example: myapp-1.2.3 gives myapp|myapp-1.2.3, while 1.2.3 splits
     * with an empty first part and is returned unchanged.
     */
    private String getArcNodeName(String value)
    {
        String[] strings = value.split("-|\\d+\\.");
        return strings != null && strings.length > 0 && org.apache.commons.lang3.StringUtils.isNotBlank(strings[0]) ? strings[0] + "|" + value : value;
    }

    /**
     * Optionally checks the given user's permission, then fails with CommandExecutionException
     * when project preparation or naming fails. It calls the repository plugin's createArchive
     * directly instead of requesting a job, passing the project's resources, the SCM root and its
     * source list, and writing progress to the given log.
     */
    @Override
    public DeploymentPackage createNewDeploymentPackage(String projectName, UserDetail user, RapidDeployLog logguer, 
            boolean checkUserAuthorization) throws Exception
    {
        if (checkUserAuthorization) {
            checkUserAuthorization(user, Permissions.PROJECT_PKG_ADD, projectName, null);
        }
        Project project = projectService.loadProjectByName(projectName, true, true, true);
        IPluginScm scmHandler = CmHandlerFactory.getCmType(project);
        IPluginArtifact repositoryHandler = ArtifactRepositoryHandlerFactory.getArtifactRepositoryType(project);
        prepareProject(project, logguer);
        // Computed after prepareProject, so the revision number is read after the local copy has
        // been updated.
        DeploymentPackage deploymentPackage = getNewDeploymentPackage(project);
        if (deploymentPackage.getPackagename() == null)
        {
            throw new CommandExecutionException("Could not set the new package name.");
        }
        repositoryHandler.createArchive(deploymentPackage, user, project.getResourceList().getResources(), 
                new ArrayList<>(), scmHandler.getRoot(), scmHandler.listSources(), logguer);
        return deploymentPackage;
    }

    /**
     * Takes the first job id from the repository query ordered DESCENDING and fetches the package
     * named by that job's version. When fetchLive is false, null is passed in place of the target.
     */
    @Override
    public DeploymentPackage fetchLatestSuccessfulDeployedPackage(String projectName, String targetName, boolean fetchLive) throws PackageNoFoundException
    {
        if (org.apache.commons.lang3.StringUtils.isBlank(projectName))
            throw new PackageNoFoundException("Latest Successful Deployed Package NOT FOUND due to Project Name is EMPTY!");

        if (org.apache.commons.lang3.StringUtils.isBlank(targetName))
            throw new PackageNoFoundException("Latest Successful Deployed Package NOT FOUND due to target Name is EMPTY!");
        
        final List<Integer> jobRequestIds = jobRequestRepository.querySuccessfulDeployedJobIds(projectName, targetName, SortOrder.DESCENDING);              
        if (CollectionUtils.isNotEmpty(jobRequestIds)) {
            return fetchDeploymentPackage(projectName, (fetchLive? targetName : null), JobRequest.getVersion(jobRequestRepository.findById(jobRequestIds.get(0))));
        }        

        throw new PackageNoFoundException("Latest Successful Deployed Package NOT FOUND for Project [" + projectName + "] Target [" + targetName + "].");
    }

    /**
     * Walks successful deployments in the query's DESCENDING order and returns the package for the
     * first version that differs from the first one. Example: versions v3, v3, v2, v1 give v2;
     * when every deployment used v3, the method throws PackageNoFoundException.
     */
    @Override
    public DeploymentPackage fetchLatestFormerSuccessfulDeployedPackage(String projectName, String targetName, boolean fetchLive) throws PackageNoFoundException
    {
        if (org.apache.commons.lang3.StringUtils.isBlank(projectName))
            throw new PackageNoFoundException("Latest Former Successful Deployed Package NOT FOUND due to Project Name is EMPTY!");

        if (org.apache.commons.lang3.StringUtils.isBlank(targetName))
            throw new PackageNoFoundException("Latest Former Successful Deployed Package NOT FOUND due to target Name is EMPTY!");
        
        final List<Integer> jobRequestIds = jobRequestRepository.querySuccessfulDeployedJobIds(projectName, targetName, SortOrder.DESCENDING);              
        if (CollectionUtils.isNotEmpty(jobRequestIds)) {           
            String latestFormerSuccesfulVersion = null;
            final String latestSuccesfulVersion = JobRequest.getVersion(jobRequestRepository.findById(jobRequestIds.get(0)));
            for (Integer jobRequestId : jobRequestIds) {
                final JobRequest jobRequest = jobRequestRepository.findById(jobRequestId);
                if (!JobRequest.getVersion(jobRequest).equals(latestSuccesfulVersion)) {
                    latestFormerSuccesfulVersion = JobRequest.getVersion(jobRequest);
                    break;
                }
            }
            if (org.apache.commons.lang3.StringUtils.isNotBlank(latestFormerSuccesfulVersion))
            {
                return fetchDeploymentPackage(projectName, (fetchLive? targetName : null), latestFormerSuccesfulVersion);
            }
        }        

        throw new PackageNoFoundException("Latest Former Successful Deployed Package NOT FOUND for Project [" + projectName + "] Target [" + targetName + "].");
    }
    
}
