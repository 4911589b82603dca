package com.jalvilia.rapiddeploy.service.deploy;

import com.jalvilia.rapiddeploy.domain.deploy.DeploymentComponent;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.JPADeploymentRequest;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.DeploymentPackage;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.SelectableNode;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginArtifact;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.transport.TransportCredentials;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.service.artifactrepository.ArtifactRepositoryHandlerFactory;
import com.jalvilia.rapiddeploy.service.plugin.transport.AbstractTransportHandler;
import com.jalvilia.rapiddeploy.service.plugin.transport.TransportHandlerFactory;

import jakarta.persistence.Transient;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A deployment request for one tree node, kept as XML root "DeploymentRequest". When the node is a
 * DeploymentComponent, the constructor chooses a package list and selects its first entry. Live
 * environments whose repository handler can promote use the promotion store; all other cases use
 * the build store.
 */
@XmlRootElement(name="DeploymentRequest")
public class DeploymentRequest extends JPADeploymentRequest implements Cloneable {
	private static final long serialVersionUID = -4575200108173759080L;

	private static final Log log = LogFactory.getLog(DeploymentRequest.class);
	
	// List of deployment packages to choose from
	private List<DeploymentPackage> allDeploymentPackages;
	
	private boolean latestConfigThisEnv;
	private boolean latestConfigAllEnv;
	private boolean allowFailedPackage;
	
	private List<EnvironmentProperty> lateDeploymentProperties = null;
	private String tempExpandedPackagePath = null;
	private boolean lateDeploymentConfigAccepted = false;
	private TransportCredentials transportCredentials = null;
	
	@Transient
	private IPluginArtifact repositoryHandler = null;

	public DeploymentRequest() {
	}
	
	public DeploymentRequest(SelectableNode app, UserDetail user, List<DeploymentPackage> allDeploymentPackages, List<DeploymentPackage> allPromotedDeploymentPackages, Project project, Environment environment, Server server, String hostName) {
		
		// A project named "-" or "" leaves repositoryHandler null. Such a request then never takes
		// the promotion-store branch, even for a live environment.
		if (!(project.getName().equals("-") || project.getName().equals("")))
			repositoryHandler = getArtifactRepositoryHandler(project);
		
		setUser(user); 
		setProject(project);
		setHostName(hostName);
		
		if (app instanceof DeploymentComponent) {
			setDeploymentComponent((DeploymentComponent) app);
			setEnvironment(environment);
			setNode(server);
			if (environment != null) {
				setEnvType(environment.getEnvType());
			}
			// When environment is null the env type is not set above, so getEnvType() must already
			// hold a value or this line fails.
			setRequiresApproval(getEnvType().isRequiresDeploymentApproval());
			
			// Read back through getEnvironment() so the check uses the environment just stored.
			boolean isLive = (getEnvironment() != null && getEnvironment().getEnvType().isLive());
			
			//process live environment differently where promotion store is active
			if (isLive && repositoryHandler != null && repositoryHandler.canPromoteArchive()) {
				
				// A live environment with promotion enabled must have promoted packages. An empty
				// list is a configuration error, raised before anything is selected.
				if (allPromotedDeploymentPackages == null || allPromotedDeploymentPackages.size() == 0) {
					throw new IllegalArgumentException("Project configuration error for project '" + project.getName() + "'. No deployment packages exist on file system directory '"
							+ repositoryHandler.getLocalPromotionStore() + "' matching the search string '" + repositoryHandler.getArchiveIdentifier() + "'. Please check your project has some deployment packages in the promotion store directory and the file names contain the deployment package search string.");
				}
				
				//only set the promotion store if the project handler is not null and the promotion store is set
				if (project != null && repositoryHandler != null && repositoryHandler.getLocalPromotionStore() != null) {
					
					// Only redirects the handler when a promotion store is configured. The
					// promoted list passed in is used either way.
					repositoryHandler.setToPromotionStore();
				}
				
				setAllDeploymentPackages(allPromotedDeploymentPackages);
				// Index 0 becomes the default selection, so the caller's list order decides which
				// package is preselected.
				setDeploymentPackage(allPromotedDeploymentPackages.get(0));
				//Version will be used to display the name in the deployment tree
				super.setVersion(allPromotedDeploymentPackages.get(0).getPackagename());	
			}
			else {
				
				if (allDeploymentPackages == null || allDeploymentPackages.size() == 0)  {
					
					throw new IllegalArgumentException("Project configuration error for project '" + project.getName() + "'. No deployment packages exist on file system directory '"
							+ repositoryHandler.getLocalRepositoryRoot() + "' matching the search string '" + repositoryHandler.getArchiveIdentifier() + "'. Please check your project has some deployment packages in the build store directory and the file names contain the deployment package search string.");
				}
				setAllDeploymentPackages(allDeploymentPackages);
				setDeploymentPackage(allDeploymentPackages.get(0));
				//Version will be used to display the name in the deployment tree
				super.setVersion(allDeploymentPackages.get(0).getPackagename());	
			}
			
		} else if (app instanceof Server) {
			setNode(server);
		} 
	}
	
	/**
	 * Get the handler bean for the project, creating it on first use.
	 */
	private IPluginArtifact getArtifactRepositoryHandler(Project project) {
		if (log.isDebugEnabled())
			log.debug("getArtifactRepositoryHandler");
		
		// Creates the handler once and reuses it. setVersion calls this method on every version
		// change, so without this check each call would build a new handler.
		if (repositoryHandler == null) {
			
			if (log.isDebugEnabled())
				log.debug("Calling on ArtifactRepositoryHandlerFactory");
			
			repositoryHandler = ArtifactRepositoryHandlerFactory.getNewArtifactRepositoryType(project);
		}
		return repositoryHandler;
	}
	
	@XmlTransient
	public DeploymentPackage getSelectedDeploymentPackage() {
		DeploymentPackage selectedDeploymentPackage = super.getDeploymentPackage();
		// This getter selects the first package as a side effect when none is chosen yet. An empty
		// list makes get(0) throw IndexOutOfBoundsException.
		if (selectedDeploymentPackage == null && allDeploymentPackages != null) {
			setSelectedDeploymentPackage(allDeploymentPackages.get(0));
			return super.getDeploymentPackage();
		}
		return selectedDeploymentPackage;
	}

	public void setSelectedDeploymentPackage(DeploymentPackage selectedDeploymentPackage) {
		super.setDeploymentPackage(selectedDeploymentPackage);
		//Version will be used to display the name in the deployment tree
		if (getVersion() == null) {
			setVersion(this.getSelectedDeploymentPackage().getPackagename());
		}
	}

	public void setAllDeploymentPackages(List<DeploymentPackage> allDeploymentPackages) {
		this.allDeploymentPackages = allDeploymentPackages;
	}

	public List<DeploymentPackage> getAllDeploymentPackages() {
		if(log.isDebugEnabled())
			log.debug("getAllDeploymentPackages");
		
		return this.allDeploymentPackages;
	}

	public boolean isLatestConfigThisEnv() {
		return latestConfigThisEnv;
	}

	public void setLatestConfigThisEnv(boolean latestConfigThisEnv) {
		this.latestConfigThisEnv = latestConfigThisEnv;
	}
	
	public boolean isLatestConfigAllEnv() {
		return latestConfigAllEnv;
	}

	public void setLatestConfigAllEnv(boolean latestConfigAllEnv) {
		this.latestConfigAllEnv = latestConfigAllEnv;
	}

	/**
	 * @return the allowFailedPackage
	 */
	public boolean isAllowFailedPackage() {
		return allowFailedPackage;
	}

	/**
	 * @param allowFailedPackage the allowFailedPackage to set
	 */
	public void setAllowFailedPackage(boolean allowFailedPackage) {
		this.allowFailedPackage = allowFailedPackage;
	}

	/**
	 * @return true if this request has predecessors
	 */
	public boolean hasPredecessors() {
		// Null, empty or whitespace-only predecessors all count as none.
		return getPredecessors() != null && getPredecessors().trim().length() > 0;
	}

	/**
	 * @param indexes
	 */
	public void setPredecessorIndexes(final int[] indexes) {
		// Stored as comma-separated text, e.g. {3, 7, 12} becomes "3, 7, 12". A null or empty
		// array clears the predecessors.
		if (indexes != null && indexes.length > 0) {
			StringBuilder sb = new StringBuilder(String.valueOf(indexes[0]));
			for (int ix = 1; ix < indexes.length; ix ++) {
				sb.append(", ").append(indexes[ix]);
			}
			setPredecessors(sb.toString());
		} else {
			setPredecessors(null);
		}
	}
	
	/**
	 * Returns an array of request indexes that this request is dependent on. An empty array is returned 
	 * if this request has no declared predecessors.  
	 * 
	 * @return an array of indexes
	 */
	public int[] getPredecessorIndexes() throws NumberFormatException {
		if (hasPredecessors()) {
			// Whitespace around commas is ignored, so "3, 7,12" parses to {3, 7, 12}. Any
			// non-numeric entry throws NumberFormatException.
			String[] strings  = getPredecessors().split("\\s*,\\s*");
			int[] indexes = new int[strings.length];
			for (int ix = 0; ix < strings.length; ix ++) {
				indexes[ix] = Integer.parseInt(strings[ix]);
			}
			return indexes;
		}
		return new int[0];
	}
    
	/**
	 * Returns an index that this request is dependent on. An null <CODE>Integer</CODE> is returned 
	 * if this request has no declared predecessors.
	 * 
	 * Note: 
	 * This only returns the first index found.
	 * 
	 * @return an Integer
	 */
	public Integer getPredecessorIndex() throws NumberFormatException {
		if (hasPredecessors()) {
			// Every entry is parsed, not just the first, so a bad later entry still throws
			// NumberFormatException.
			String[] strings  = getPredecessors().split("\\s*,\\s*");
			int[] indexes = new int[strings.length];
			for (int ix = 0; ix < strings.length; ix ++) {
				indexes[ix] = Integer.parseInt(strings[ix]);
			}
			return indexes[0];
		}
		return null;
	}

	/**
	 * @return how long to wait for manually completion
	 */
	public long getManualTimeoutMillis() {
		// The manual timeout is in minutes, e.g. 5 gives 5 * 60 * 1000 = 300000 ms. It must not be
		// null.
		return getManualTimeout().longValue() * 60 /*seconds*/ * 1000 /*milliseconds*/;
	}

	@Override
	public void setVersion(String version) {
		// Same project guard as the constructor, except that a blank name here also counts as no
		// project.
		if (getProject() != null && StringUtils.isNotBlank(getProject().getName()) && !getProject().getName().equals("-")) 
			repositoryHandler = getArtifactRepositoryHandler(getProject());
		
		super.setVersion(version);
		
		String archivePath = null;
		// Without a package list, only the version is stored and nothing is downloaded.
		if (allDeploymentPackages == null)
			return;
		//add the link to the package repository where we can download the archive file from
		for (DeploymentPackage deploymentPackage : allDeploymentPackages) {
		
			if (log.isDebugEnabled())
				log.debug("Compare: " + deploymentPackage.getPackagename() + " with: " + version);
			
			// The package whose name equals the version is downloaded and then selected.
			if (deploymentPackage.getPackagename().equals(version)) {
				
				if (log.isDebugEnabled())
					log.debug("Got match: \t" + deploymentPackage.getPackagename());
				
				
				archivePath = repositoryHandler.downloadArchive(deploymentPackage);
				if (log.isDebugEnabled())
					log.debug("Got Archive path: \t" + archivePath);
				
				// A failed download clears the package file, so an earlier path is not kept.
				if (archivePath != null)
					deploymentPackage.setPackageFile(archivePath);
				else 
					deploymentPackage.setPackageFile(null);
				
				// The version is already set by this point, so selecting the package leaves it
				// unchanged.
				setSelectedDeploymentPackage(deploymentPackage);
			}
		}
	}
	
	@Override
	public Object clone() {
		try {
			return super.clone();
		}
		catch(CloneNotSupportedException e) {
			return null;
		}
	}

	/**
	 * Sets the overridden properties which may be specified as late-deployments
	 * 
	 * @param lateDeploymentProperties the lateDeploymentProperties to set
	 */
	public void setLateDeploymentProperties(List<EnvironmentProperty> lateDeploymentProperties) {
		this.lateDeploymentProperties = lateDeploymentProperties;
	}

	/**
	 * Returns the overridden properties which may be specified as late-deployments
	 * @return the lateDeploymentProperties
	 */
	public List<EnvironmentProperty> getLateDeploymentProperties() {
		return lateDeploymentProperties;
	}

	/**
	 * @return the tempExpandedPackagePath
	 */
	public String getTempExpandedPackagePath() {
		return tempExpandedPackagePath;
	}

	/**
	 * @param tempExpandedPackagePath the tempExpandedPackagePath to set
	 */
	public void setTempExpandedPackagePath(String tempExpandedPackagePath) {
		this.tempExpandedPackagePath = tempExpandedPackagePath;
	}

	/**
	 * @param lateDeploymentConfigAccepted the lateDeploymentConfigAccepted to set
	 */
	public void setLateDeploymentConfigAccepted(boolean lateDeploymentConfigAccepted) {
		this.lateDeploymentConfigAccepted = lateDeploymentConfigAccepted;
	}

	/**
	 * @return the lateDeploymentConfigAccepted
	 */
	public boolean isLateDeploymentConfigAccepted() {
		return lateDeploymentConfigAccepted;
	}

	/**
	 * Return the transport credentials for this deployment.
	 */
	public TransportCredentials getTransportCredentials() {
		// Credentials are looked up once from the server's transport plugin and cached. A server
		// named "-" or without a transport plugin yields null. A RapidDeployException is only
		// logged, so the caller also gets null.
		if (transportCredentials == null) {
			Server server = getNode();
			if (server != null && !server.getDisplayname().equals("-") && server.getSelectedTransportPluginName() != null) {
				try {
					AbstractTransportHandler<?> transportHandler = TransportHandlerFactory.getTransportImpl(server);
					if (transportHandler != null) {
						setTransportCredentials(transportHandler.getTransportCredentials());
					}
				} catch (RapidDeployException e) {
					log.error(e.getMessage());
				}
			}
		}
		return transportCredentials;
	}

	/**
	 * Set the transport credentials for this deployment.
	 * @param transportCredentials
	 */
	public void setTransportCredentials(TransportCredentials transportCredentials) {
		this.transportCredentials = transportCredentials;
	}

	/**
	 * Reset the transport credentials for this deployment.
	 */
	public void resetTransportCredentials() {
		// Always re-reads the credentials, unlike the cached getter. Factory exceptions are not
		// caught here. When no server qualifies, the old credentials stay in place.
		Server server = getNode();
		if (server != null && !server.getDisplayname().equals("-") && server.getSelectedTransportPluginName() != null) {
			AbstractTransportHandler<?> transportHandler = TransportHandlerFactory.getTransportImpl(server);
			if (transportHandler != null) {
				setTransportCredentials(transportHandler.getTransportCredentials());
			}
		}
	}
	
	@XmlTransient
	public IPluginArtifact getRepositoryHandler() {
		return repositoryHandler;
	}

	public void setRepositoryHandler(IPluginArtifact repositoryHandler) {
		this.repositoryHandler = repositoryHandler;
	}

	@Override
	public String getHostName() {
		String hostName = super.getHostName();
		// A blank host name falls back to the node's first hostname. That hostname is stored, so
		// later calls return the same value.
		if (StringUtils.isBlank(hostName) && getNode() != null && CollectionUtils.isNotEmpty(getNode().getHostnames())) {
			setHostName(getNode().getHostnames().get(0));
		}
		return super.getHostName();
	}
}
