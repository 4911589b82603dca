/*
 * Maintains per-target values in a project's data dictionary and resource list, and builds the
 * deployment tree view. promoteChanges applies selected properties and resources to each chosen
 * target and, when anything changed, calls mergeTargetDataDictionary. That method and
 * saveTargetDataDictionary start an SCM operation, load the dictionary, delegate to their NoSCM
 * variant, complete the operation and update the project's resource file. buildTargetsTreeView
 * indexes the latest job requests by getRequestKey and groups deployment components into nested
 * maps, which createTargetsNode turns into ViewNodes with version leaves.
 */
package com.jalvilia.rapiddeploy.service.validation.impl;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.deploy.DeployableComponent;
import com.jalvilia.rapiddeploy.domain.deploy.DeploymentComponent;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.deploy.ViewFilter;
import com.jalvilia.rapiddeploy.domain.deploy.ViewNode;
import com.jalvilia.rapiddeploy.domain.deploy.environment.PromoteEnvironmentConfig;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginScm;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DataDictionary;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DictionaryEntry;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceList;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.repository.deploy.DeploymentComponentRepository;
import com.jalvilia.rapiddeploy.service.admin.ProjectService;
import com.jalvilia.rapiddeploy.service.cm.CmHandlerFactory;
import com.jalvilia.rapiddeploy.service.deploy.NodeFileReader;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.service.validation.TargetService;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Named("targetService")
public class TargetServiceImpl implements TargetService {

	private static final Log log = LogFactory.getLog(TargetServiceImpl.class);

	/**
	 * Comment passed to every startCmOperation and completeCmOperation call here, always with a
	 * null first argument.
	 */
	private static final String DEFAULT_CC_COMMENT = "via_RapidDeploy";

	/**
	 * Loads projects by name, supplies their resource lists and updates their resource files.
	 */
	@Inject
	private ProjectService projectService;

	@Inject
	private DeploymentComponentRepository deploymentComponentRepository;

	public TargetServiceImpl() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.jalvilia.rapiddeploy.service.validation.TargetService#promoteChanges
	 * (com.jalvilia.rapiddeploy.domain.deploy.environment.
	 * PromoteEnvironmentConfig)
	 */
	@Override
	public List<Message> promoteChanges(PromoteEnvironmentConfig pec) throws RapidDeployException {
		List<Message> msgs = new ArrayList<Message>();

		// Each selected target string is split with NodeFileReader.parseNodes. Only strings that
		// give exactly three parts are processed; any other length is passed over with no message.
		for (int i = 0; i < pec.getSelectedEnvList().length; i++) {
			List<String> splits = NodeFileReader.parseNodes(pec.getSelectedEnvList()[i]);
			Project project = projectService.loadProjectByName(pec.getProjectName(), true, false, false);

			try {
				if (splits.size() == 3) {
					String target = pec.getSelectedEnvList()[i];
					boolean isUpdated = false;
					// The property list returned for this target is changed in place. The result
					// is true when any selected property was matched by key or appended.
					boolean ddUpdated = updateAddProperty(pec.getSelectedDataDictionaryList(), ProjectFilesHelper.getDictionaryQuietly(project).getProperties(target));

					if (!isUpdated) {
						isUpdated = ddUpdated;
					}

					ResourceList resourceList = projectService.getResourceList(project);
					// Resources not yet in the project's set are added with this project in their
					// scope. The flag ends up true if either step changed anything.
					boolean updated = updateAddResource(pec.getSelectedResourcesList(), resourceList.getResources(), project.getName());
					if (!isUpdated) {
						isUpdated = updated;
					}

					if (isUpdated) {
						// The merge reloads the dictionary inside an SCM operation and writes the
						// selected values for this target; a null selection merges an empty list.
						// Targets where nothing changed get no message.
						mergeTargetDataDictionary(target, project, pec.getSelectedDataDictionaryList() != null ? Arrays.asList(pec.getSelectedDataDictionaryList()) : new ArrayList<EnvironmentProperty>());
						msgs.add(new Message(Severity.INFO, "Target Promotion", "Promotion finished successfully on Project [" + pec.getProjectName() + "] Target ["
						        + pec.getSelectedEnvList()[i] + "]"));
					}
				}
			} catch (Throwable t) {
				// A failure on any target, Errors included, ends the loop. Later targets are not
				// processed, the messages collected so far are not returned, and the cause is
				// rethrown as RapidDeployException with its root-cause message.
				log.error(t.getMessage(), t);
				throw new RapidDeployException("ERROR on promotion for Project [" + pec.getProjectName() + "] Target [" + pec.getSelectedEnvList()[i] + "]. Cause: "
				        + ExceptionUtils.getRootCauseMessage(t), t);
			}
		}

		return msgs;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jalvilia.rapiddeploy.service.validation.TargetService#
	 * saveTargetDataDictionaryNoSCM
	 * (com.jalvilia.rapiddeploy.domain.xml.dictionary.DataDictionary,
	 * java.lang.String, java.util.List)
	 */
	@Override
	public void saveTargetDataDictionaryNoSCM(DataDictionary dd, String targetName, List<EnvironmentProperty> newProperties) {
		// First pass: for each element that is an EnvironmentProperty (null elements fail
		// instanceof and are skipped), set its value for targetName on the entry with the same
		// key, creating the entry when none exists.
		for (Object o : newProperties) {
			if (o instanceof EnvironmentProperty) {
				EnvironmentProperty prop = (EnvironmentProperty) o;
				DictionaryEntry de = dd.getEntry(prop.getKey());
				if (de != null) {
					// Strings.CS.equals is case-sensitive and null-safe, so an unchanged value,
					// including null against null, leaves the entry untouched.
					if (!Strings.CS.equals(prop.getValue(), de.getValue(targetName))) {
						// A new value equal to the entry's external value switches the entry to
						// external and clears its local value. For example, external 8080, local
						// 9090 and new 8080 give external true and a null value.
						if (Strings.CS.equals(prop.getValue(), de.getExternalValue(targetName))) {
							// Set values from external
							de.setExternal(true, targetName);
							de.setValue(null, targetName);
						} else {
							// Set values
							de.setExternal(false, targetName);
							de.setValue(prop.getValue(), targetName);
						}
					}
				} else {
					// A key not yet in the dictionary becomes a new entry, built from the property
					// with an empty second argument, and holds a value for this target only.
					de = dd.addEntry(prop, "");
					de.setValue(prop.getValue(), targetName);
				}
			}
		}

		// Second pass: every entry whose key is not among newProperties has its value for
		// targetName removed, so the list replaces the target's whole value set. An empty list
		// removes the target's value from every entry.
		for (DictionaryEntry de : dd.getEntries()) {
			boolean found = false;
			for (Object o : newProperties) {
				if (o instanceof EnvironmentProperty) {
					EnvironmentProperty prop = (EnvironmentProperty) o;
					if (prop.getKey().equals(de.getKey())) {
						found = true;
						break;
					}
				}
			}
			if (!found) {
				de.removeValue(targetName);
			}
		}

		dd.writeFile();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jalvilia.rapiddeploy.service.validation.TargetService#
	 * saveTargetDataDictionary
	 * (java.lang.String,
	 * com.jalvilia.rapiddeploy
	 * .domain.deploy.Project, java.util.List)
	 */
	@Override
	public void saveTargetDataDictionary(String targetName, Project project, List<EnvironmentProperty> newProperties) throws Exception {
		if (log.isDebugEnabled()) {
			log.debug("[Save Target] Save new target: " + targetName);
		}

		// The SCM operation starts before the dictionary is loaded, so the load and the edit both
		// fall inside it. An exception from any step propagates at once, and completeCmOperation
		// and updateResourceFile are then not called.
		IPluginScm handler = CmHandlerFactory.getCmType(project);
		handler.startCmOperation(null, DEFAULT_CC_COMMENT);
		DataDictionary dd = ProjectFilesHelper.loadDictionaryQuietly(project);

		saveTargetDataDictionaryNoSCM(dd, targetName, newProperties);

		handler.completeCmOperation(null, DEFAULT_CC_COMMENT);
		projectService.updateResourceFile(project);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jalvilia.rapiddeploy.service.validation.TargetService#
	 * mergeTargetDataDictionaryNoSCM
	 * (com.jalvilia.rapiddeploy.domain.xml.dictionary.DataDictionary,
	 * java.lang.String, java.util.List)
	 */
	@Override
	public void mergeTargetDataDictionaryNoSCM(DataDictionary dd, String targetName, List<EnvironmentProperty> newProperties) {
		// Unlike saveTargetDataDictionaryNoSCM, this only adds or updates; entries whose keys are
		// not in newProperties keep their values for targetName.
		for (Object o : newProperties) {
			if (o instanceof EnvironmentProperty) {
				EnvironmentProperty prop = (EnvironmentProperty) o;
				DictionaryEntry de = dd.getEntry(prop.getKey());
				if (de != null) {
					// If the values differ, update it. If they have the same
					// value, ignore
					if (!prop.getValue().equals(de.getValue(targetName))) {
						de.setValue(prop.getValue(), targetName);
					}
				} else {
					de = dd.addEntry(prop, "");
					de.setValue(prop.getValue(), targetName);
				}
			}
		}

		dd.writeFile();
	}

	@Override
	public void mergeTargetDataDictionary(String targetName, Project project, List<EnvironmentProperty> newProperties) throws Exception {
		if (log.isDebugEnabled()) {
			log.debug("[Save Target] Save new target: " + targetName);
		}

		// Same SCM sequence as saveTargetDataDictionary, with the merge in place of the full
		// replacement.
		IPluginScm handler = CmHandlerFactory.getCmType(project);
		handler.startCmOperation(null, DEFAULT_CC_COMMENT);
		DataDictionary dd = ProjectFilesHelper.loadDictionaryQuietly(project);

		mergeTargetDataDictionaryNoSCM(dd, targetName, newProperties);

		handler.completeCmOperation(null, DEFAULT_CC_COMMENT);
		projectService.updateResourceFile(project);
	}

	/**
	 * Copies each non-null selected property onto the first entry in configList with an equal key
	 * (value format, then value), or appends the selected object itself when no key matches.
	 * Returns true once any property is matched or appended, even if the matched value was already
	 * the same. A null or empty array returns false, and keys in configList must not be null.
	 */
	private boolean updateAddProperty(EnvironmentProperty[] selectedList, List<EnvironmentProperty> configList) {
		boolean updated = false;
		if ((selectedList != null) && (selectedList.length > 0)) {
			for (EnvironmentProperty newProp : selectedList) {
				boolean hasUpdated = false;
				if (newProp != null) {
					boolean hasFindIt = false;
					for (EnvironmentProperty oldP : configList) {
						if (oldP.getKey().equals(newProp.getKey())) {
							oldP.setValueFormat(newProp.getValueFormat());
							oldP.setValue(newProp.getValue());
							hasFindIt = true;
							hasUpdated = true;
							break;
						}
					}

					if (!hasFindIt) {
						// List.add returns true whenever the add succeeds, so an appended property
						// counts as a change.
						hasUpdated = configList.add(newProp);
					}
				}
				if (!updated) {
					updated = hasUpdated;
				}
			}
		}
		return updated;
	}

	/**
	 * Matches selected resources to the project's set by name only. A name already present leaves
	 * the existing resource untouched but still counts as a change. A new name has projectName
	 * added to the selected resource's scope and counts as a change if Set.add reports the set
	 * grew. A null or empty array returns false.
	 */
	private boolean updateAddResource(Resource[] selectedList, Set<Resource> configList, String projectName) {
		boolean updated = false;
		if ((selectedList != null) && (selectedList.length > 0)) {
			for (Resource newResource : selectedList) {
				boolean hasUpdated = false;
				if (newResource != null) {
					boolean hasFindIt = false;
					for (Resource oldResource : configList) {
						if (oldResource.getName().equals(newResource.getName())) {
							hasFindIt = true;
							hasUpdated = true;
							break;
						}
					}

					if (!hasFindIt) {
						// The scope is changed on the selected object before the add, so it stays
						// changed even if the set rejects the object as equal to an element with a
						// different name.
						newResource.addProjectScope(projectName);
						hasUpdated = configList.add(newResource);
					}
				}
				if (!updated) {
					updated = hasUpdated;
				}
			}
		}
		return updated;
	}

	@Override
	public ViewNode buildTargetsTreeView(String rootNodeLabel, Collection<JobRequest> latestDeployments, ViewFilter viewFilter) {

		// Requests that produce the same key overwrite each other, so for one project, node,
		// environment and application only the request iterated last is kept.
		Map<String, JobRequest> requestsMap = new HashMap<String, JobRequest>();
		for (Iterator<JobRequest> iterator = latestDeployments.iterator(); iterator.hasNext();) {
			JobRequest request = iterator.next();
			String key = getRequestKey(JobRequest.getProjectName(request), JobRequest.getNodeName(request), JobRequest.getEnvironmentName(request),
			        JobRequest.getApplicationName(request));
			requestsMap.put(key, request);
		}

		// Nesting runs from application name to environment name to server display name to
		// hostname, which maps to the project names found there.
		Map<String, Map<String, Map<String, Map<String, List<String>>>>> applicationsMap = new HashMap<String, Map<String, Map<String, Map<String, List<String>>>>>();
		List<DeploymentComponent> deploymentComponents = deploymentComponentRepository.findAllDeploymentComponents4HierarchyView();
		for (Iterator<DeploymentComponent> appIter = deploymentComponents.iterator(); appIter.hasNext();) {
			DeploymentComponent deploymentComponent = appIter.next();
			DeployableComponent deployableComponent = deploymentComponent.getDeployableComponent();
			// Components with no deployable component or a blank name are dropped. The application
			// entry is created before the environment is checked, so an application with no usable
			// environment still appears as an empty node.
			if ((deployableComponent != null) && (StringUtils.isNotBlank(deployableComponent.getName()))) {
				Map<String, Map<String, Map<String, List<String>>>> environmentsMap = applicationsMap.get(deployableComponent.getName());
				if (environmentsMap == null) {
					environmentsMap = new HashMap<String, Map<String, Map<String, List<String>>>>();
					applicationsMap.put(deployableComponent.getName(), environmentsMap);
				}
				Environment environment = deploymentComponent.getEnvironment();

				if ((environment != null) && (StringUtils.isNotBlank(environment.getName()))) {
					Map<String, Map<String, List<String>>> serversMap = environmentsMap.get(environment.getName());
					if (serversMap == null) {
						serversMap = new HashMap<String, Map<String, List<String>>>();
						environmentsMap.put(environment.getName(), serversMap);
					}

					Server server = null;
					if (environment != null) {
						server = environment.getServer();
					}

					// Likewise, a server entry is created even when it has no non-blank hostname,
					// and a hostname entry is created before its project is checked, so such nodes
					// appear with no children.
					if ((server != null) && (StringUtils.isNotBlank(server.getDisplayname()))) {
						Map<String, List<String>> hostnamesMap = serversMap.get(server.getDisplayname());
						if (hostnamesMap == null) {
							hostnamesMap = new HashMap<String, List<String>>();
							serversMap.put(server.getDisplayname(), hostnamesMap);
						}
						if (CollectionUtils.isNotEmpty(server.getHostnames())) {
							for (Iterator<String> hostnameIter = server.getHostnames().iterator(); hostnameIter.hasNext();) {
								String hostname = hostnameIter.next();
								if (StringUtils.isNotBlank(hostname)) {
									List<String> projectsList = hostnamesMap.get(hostname);
									if (projectsList == null) {
										projectsList = new ArrayList<String>();
										hostnamesMap.put(hostname, projectsList);
									}
									Project project = deploymentComponent.getProject();
									if ((project != null) && (StringUtils.isNotBlank(project.getName()))) {
										projectsList.add(project.getName());
									}
								}
							}
						}
					}
				}
			}
		}

		ViewNode serversNode = createTargetsNode(rootNodeLabel, viewFilter, requestsMap, applicationsMap);

		return serversNode;

	}

	/**
	 * Builds the application / environment / server / hostname / project tree,
	 * adding the latest deployed version under each project node.
	 */
	private ViewNode createTargetsNode(String rootNodeLabel, ViewFilter viewFilter, Map<String, JobRequest> requestsMap,
	        Map<String, Map<String, Map<String, Map<String, List<String>>>>> applicationsMap) {
		ViewNode appsNode = new ViewNode(rootNodeLabel, rootNodeLabel);
		if (CollectionUtils.isNotEmpty(applicationsMap.entrySet())) {
			Set<Map.Entry<String, Map<String, Map<String, Map<String, List<String>>>>>> applicationsMapEntries = applicationsMap.entrySet();
			for (Iterator<Entry<String, Map<String, Map<String, Map<String, List<String>>>>>> applicationsIter = applicationsMapEntries.iterator(); applicationsIter.hasNext();) {
				Map.Entry<String, Map<String, Map<String, Map<String, List<String>>>>> applicationEntry = applicationsIter.next();
				String applicationName = applicationEntry.getKey();
				// A filtered name at any level skips that node and everything beneath it.
				if (viewFilter.isApplicationNameFiltered(applicationName)) {
					continue;
				}
				ViewNode appNode = appsNode.getChild(applicationName);
				if (appNode == null) {
					appNode = new ViewNode(applicationName, applicationName);
					appsNode.add(appNode);
				}
				if ((applicationEntry.getValue() != null) && (CollectionUtils.isNotEmpty(applicationEntry.getValue().entrySet()))) {
					Set<Map.Entry<String, Map<String, Map<String, List<String>>>>> environmentsMapEntries = applicationEntry.getValue().entrySet();
					for (Iterator<Entry<String, Map<String, Map<String, List<String>>>>> environmentsIter = environmentsMapEntries.iterator(); environmentsIter.hasNext();) {
						Map.Entry<String, Map<String, Map<String, List<String>>>> environmentEntry = environmentsIter.next();

						String environmentName = environmentEntry.getKey();
						if (viewFilter.isEnvironmentNameFiltered(environmentName)) {
							continue;
						}
						ViewNode envNode = appNode.getChild(environmentName);
						if (envNode == null) {
							// Environment, server, hostname and project labels are cut by
							// StringUtils.abbreviate to 20 characters. For example, a 25-character
							// name shows as its first 17 characters plus "...", with the full name
							// kept as the second argument. Application labels are not shortened.
							envNode = new ViewNode(StringUtils.abbreviate(environmentName, 20), environmentName);
							appNode.add(envNode);
						}
						if ((environmentEntry.getValue() != null) && (CollectionUtils.isNotEmpty(environmentEntry.getValue().entrySet()))) {
							Set<Map.Entry<String, Map<String, List<String>>>> serversMapEntries = environmentEntry.getValue().entrySet();
							for (Iterator<Entry<String, Map<String, List<String>>>> serversIter = serversMapEntries.iterator(); serversIter.hasNext();) {
								Map.Entry<String, Map<String, List<String>>> serverEntry = serversIter.next();

								String displayname = serverEntry.getKey();
								if (viewFilter.isServerDisplayNameFiltered(displayname)) {
									continue;
								}
								ViewNode srvNode = envNode.getChild(displayname);
								if (srvNode == null) {
									srvNode = new ViewNode(StringUtils.abbreviate(displayname, 20), displayname);
									envNode.add(srvNode);
								}
								if ((serverEntry.getValue() != null) && (CollectionUtils.isNotEmpty(serverEntry.getValue().entrySet()))) {
									Set<Map.Entry<String, List<String>>> hostnamesMapEntries = serverEntry.getValue().entrySet();
									for (Iterator<Entry<String, List<String>>> hostnamesIter = hostnamesMapEntries.iterator(); hostnamesIter.hasNext();) {
										Map.Entry<String, List<String>> hostnamesEntry = hostnamesIter.next();

										String hostname = hostnamesEntry.getKey();
										if (viewFilter.isServerHostNameFiltered(hostname)) {
											continue;
										}
										ViewNode hostnameNode = srvNode.getChild(hostname);
										if (hostnameNode == null) {
											hostnameNode = new ViewNode(StringUtils.abbreviate(hostname, 20), hostname);
											srvNode.add(hostnameNode);
										}

										List<String> projectNames = hostnamesEntry.getValue();
										if (CollectionUtils.isNotEmpty(projectNames)) {
											for (Iterator<String> projectNamesIter = projectNames.iterator(); projectNamesIter.hasNext();) {
												String projectName = projectNamesIter.next();

												if (viewFilter.isProjectNameFiltered(projectName)) {
													continue;
												}

												ViewNode projNode = hostnameNode.getChild(projectName);
												if (projNode == null) {
													projNode = new ViewNode(StringUtils.abbreviate(projectName, 20), projectName);
													hostnameNode.add(projNode);
												}

												// The node name is rebuilt from display name and
												// hostname with JobRequest.createNodeName. A version
												// is found only when that form matches what
												// JobRequest.getNodeName gave while requestsMap was
												// built.
												String key = getRequestKey(projectName, JobRequest.createNodeName(displayname, hostname), environmentName, applicationName);
												JobRequest request = requestsMap.get(key);
												if (request != null) {
													String version = JobRequest.getVersion(request);
													// A filtered version skips only the version leaf;
													// the project node already added stays in the tree
													// without one.
													if (viewFilter.isVersionFiltered(version)) {
														continue;
													}
													// The leaf shows the version, and its second text
													// says who deployed it and when it started.
													ViewNode versionNode = new ViewNode(version, "Version: " + version + " - Deployed by " + request.getUserName() + " on "
													        + String.valueOf(request.getStartDate()), true, true);
													projNode.add(versionNode);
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
		return appsNode;
	}

	/**
	 * Joins the four parts with underscores and no escaping; for example, project Billing,
	 * environment PROD and application Web give "Billing_<node>_PROD_Web". Both
	 * buildTargetsTreeView and createTargetsNode build keys through this method, so the keys
	 * match.
	 */
	private String getRequestKey(String projectName, String nodeName, String environmentName, String applicationName) {
		return projectName + "_" + nodeName + "_" + environmentName + "_" + applicationName;
	}

}
