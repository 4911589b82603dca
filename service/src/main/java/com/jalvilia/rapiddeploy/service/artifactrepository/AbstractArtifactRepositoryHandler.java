/*
 * Base class for artifact-repository plugins that turns files on disk into a deployment package
 * archive and keeps the project's package info list in step with the packages it handles. Every
 * init overload defined here throws, so a handler is bound through init(Project), which
 * ArtifactRepositoryHandlerFactory calls. createArchiveFile resolves library resources into files,
 * copies the source files into a temporary directory, writes a jar, tar or zip from it, appends
 * selected files and resources, then records the package through createPackageInfo. The temporary
 * directory is removed whatever happens, and the archive is deleted when any step inside the try
 * fails.
 */
package com.jalvilia.rapiddeploy.service.artifactrepository;

import com.jalvilia.rapiddeploy.domain.deploy.ArchiveType;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.DeploymentPackage;
import com.jalvilia.rapiddeploy.domain.link.IResourceLink;
import com.jalvilia.rapiddeploy.domain.log.MessageListLog;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginArtifact;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginResource;
import com.jalvilia.rapiddeploy.domain.plugin.resource.ResourceManager;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.xml.deploy.PackageInfoList;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceFormat;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployBusinessException;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.service.plugin.AbstractPluginHandler;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.service.plugin.resource.ResourceHandlerFactory;
import com.jalvilia.rapiddeploy.utilities.compress.JarArchiveFileHelper;
import com.jalvilia.rapiddeploy.utilities.compress.TarArchiveFileHelper;
import com.jalvilia.rapiddeploy.utilities.compress.ZipArchiveFileHelper;
import com.jalvilia.rapiddeploy.utilities.config.ManifestUtil;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.taskdefs.Manifest;

public abstract class AbstractArtifactRepositoryHandler<T> extends AbstractPluginHandler<T> implements IPluginArtifact {

	private static final long serialVersionUID = -175745615161993410L;
	protected static final String DEFAULT_CM_COMMENT = "RapidDeploy";

	protected static final Log log = LogFactory.getLog(AbstractArtifactRepositoryHandler.class);

	public void init(Environment environment) {
		throw new RuntimeException("Cannot specify an environment for artifact plugins");
	}

	public void init(Project project, Environment environment) {
		throw new RuntimeException("Cannot specify an project and environment for artifact plugins");
	}

	@Override
	public void init(Server server) {
		throw new RuntimeException("Cannot specify a server for artifact plugins");
	}

	@Override
	public void init(Resource resource) {
		throw new RuntimeException("Cannot specify a resource for artifact plugins");
	}

	@Override
	public void init() {
		throw new RuntimeException("Cannot specify nothing for project plugins");
	}

	public AbstractArtifactRepositoryHandler() {}

	public AbstractArtifactRepositoryHandler(Project project) {
		super();
	}

	/**
	 * Builds destArchive from sourceFiles, whose names are relative to path, plus selectedFiles
	 * and the library entries of resources, and returns the same File. Most failures surface as
	 * RapidDeployBusinessException. A null archive type, however, fails with a
	 * NullPointerException before the try, when nothing has been created yet.
	 */
	protected File createArchiveFile(DeploymentPackage dp, UserDetail user, Set<Resource> resources, List<File> selectedFiles,
																	 File destArchive, String path, Collection<String> sourceFiles, Log cLog)
			throws RapidDeployBusinessException {

		// Library resources resolved to files, grouped under keys built from each resource's
		// package-relative path. Each key is later passed to the add helpers in the place where
		// selected files pass null.
		Map<String, List<File>> mavenResources = new HashMap<>();

		// Resolved before the try, so a missing plugin or resource path aborts with its own
		// business exception, with no archive or temp directory to clean up.
		if (resources != null && !resources.isEmpty()) {
			mavenResources.putAll(convertResourcesToMap(resources, cLog));
		}
		File tempRoot = null;

		cLog.info("Building " + dp.getArchiveType().name().toUpperCase() + " Package File.");

		try {
			tempRoot = FileServices.createTempDirectory();
			cLog.info("Temp Directory [" + tempRoot + "] was created.");

			// Each name is relative to path and is reused under the temp directory, so subfolders
			// survive. For example, path /build with conf/app.properties is copied to
			// <temp>/conf/app.properties, and FileUtils.copyFile creates the missing parent
			// folders.
			for (String sourceFile : sourceFiles) {

				File srcFile = new File(path + File.separator + sourceFile);
				File destFile = new File(tempRoot + File.separator + sourceFile);

				FileUtils.copyFile(srcFile, destFile);
				cLog.info("Copy file src: [" + srcFile + "] to dest: [" + destFile + "].");
			}

			// jar, war and ear share one branch and are all compressed in jar format with a
			// manifest; tar and zip get no manifest.
			switch (dp.getArchiveType()) {
				case jar:
				case war:
				case ear:

					// The manifest reads getProject(), so this branch needs the handler to have a
					// project. A null project fails inside setManifestEntries and is reported as a
					// package creation failure.
					Manifest manifest = ManifestUtil
							.createAntStyleManifestForJar(setManifestEntries(getProject(), dp, user));

					cLog.info("Manifest Created.");
					cLog.info("Creating " + dp.getArchiveType().name().toUpperCase() + " file, src: [" + tempRoot
							+ "] dest: [" + destArchive + "] ");

					FileServices.compressFile(tempRoot, destArchive, ArchiveType.jar.toString(), manifest, null,
							dp.isSupportLargeFiles());

					cLog.info(destArchive + " File created successfully.");

					// Selected files and resources are appended after the base archive is written.
					// Selected files are added with a null target path, while resources use their
					// map key.
					if (selectedFiles != null && !selectedFiles.isEmpty()) {
						for (File selectedFile : selectedFiles) {
							cLog.info("Adding selected file: " + selectedFile);
						}
						JarArchiveFileHelper.addFilesToJar(destArchive, selectedFiles, null);
					}

					for (Map.Entry<String, List<File>> entry : mavenResources.entrySet()) {
						for (File resourceFile : entry.getValue()) {
							cLog.info("Adding resource file: " + resourceFile);
						}
						JarArchiveFileHelper.addFilesToJar(destArchive, entry.getValue(),
								entry.getKey());
					}
					break;
				case tar:
					cLog.info("Creating " + dp.getArchiveType().name().toUpperCase() + " file, src: [" + tempRoot
							+ "] dest: [" + destArchive + "] ");

					TarArchiveFileHelper.createNewTar(destArchive, tempRoot, "**/*", null);
					cLog.info(destArchive + " File created successfully.");

					if (selectedFiles != null && !selectedFiles.isEmpty()) {
						for (File selectedFile : selectedFiles) {
							cLog.info("Adding selected file: " + selectedFile);
						}
						TarArchiveFileHelper.addFilesToTar(destArchive, selectedFiles, null);
					}

					for (Map.Entry<String, List<File>> entry : mavenResources.entrySet()) {
						for (File resourceFile : entry.getValue()) {
							cLog.info("Adding resource file: " + resourceFile);
						}
						TarArchiveFileHelper.addFilesToTar(destArchive, entry.getValue(),
								entry.getKey());
					}
					break;
				case zip:
					cLog.info("Creating " + dp.getArchiveType().name().toUpperCase() + " file, src: [" + tempRoot
							+ "] dest: [" + destArchive + "] ");

					ZipArchiveFileHelper.zipFolder(tempRoot.getAbsolutePath(), destArchive.getAbsolutePath(), false, true);
					cLog.info(destArchive + " File created successfully.");

					if (selectedFiles != null && !selectedFiles.isEmpty()) {
						for (File selectedFile : selectedFiles) {
							cLog.info("Adding selected file: " + selectedFile);
						}
						ZipArchiveFileHelper.addFilesToZip(destArchive, selectedFiles, null);
					}

					for (Map.Entry<String, List<File>> entry : mavenResources.entrySet()) {
						for (File resourceFile : entry.getValue()) {
							cLog.info("Adding resource file: " + resourceFile);
						}
						ZipArchiveFileHelper.addFilesToZip(destArchive, entry.getValue(), entry.getKey());
					}
					break;
				// Any other archive type throws a plain Exception. The catch below turns it into a
				// RapidDeployBusinessException after deleting the archive.
				default:
					log.error("The archive type is not supported/recognised: " + dp.getArchiveType().name());
					throw new Exception("The archive type is not supported/recognised:" + dp.getArchiveType().name());
			}
			// Recorded only after the archive is complete; if this update throws, the catch below
			// still deletes the finished archive.
			createPackageInfo(dp);
		} catch (Exception e) {
			// Removes the partly written archive so a failed build leaves no package behind.
			if (destArchive.exists()) {
				destArchive.delete();
			}
			// Business exceptions keep their own message; anything else is logged and wrapped,
			// with the original as its cause.
			if (e instanceof RapidDeployBusinessException)
				throw (RapidDeployBusinessException) e;
			log.error(e.getMessage(), e);
			throw new RapidDeployBusinessException("Package creation fail", e);
		} finally {
			// tempRoot stays null if creating it failed. A failed delete is only logged, so it
			// cannot replace the method's result or exception.
			if (tempRoot != null) {
				try {
					FileUtils.deleteDirectory(tempRoot);
					cLog.info("Temp Directory [" + tempRoot + "] was removed.");
				} catch (IOException e) {
					log.error(e.getMessage(), e);
				}
			}
		}

		return destArchive;
	}

	/**
	 * Adds or updates this package's entry in the project's package info list, and writes the list
	 * back only when setPackageInfo reports a change. Without a project nothing is recorded; any
	 * failure is rethrown as the unchecked RapidDeployException.
	 */
	protected void createPackageInfo(DeploymentPackage dp) {
		if (getProject() != null) {
			try {
				PackageInfoList packageInfoList = ProjectFilesHelper.getPackagesInfo(getProject());
				if (packageInfoList.setPackageInfo(dp, getProject().getName())) {
					// Persist the info only if an update was made.
					ProjectFilesHelper.updatePackagesInfoList(getProject(), packageInfoList);
				}
			} catch (Exception e) {
				throw new RapidDeployException(e.getMessage(), e);
			}
		}
	}

	/**
	 * Mirrors createPackageInfo: it removes the package's entry and writes the list only if
	 * removePackageInfo reports a change.
	 */
	protected void deletePackageInfo(DeploymentPackage dp) {
		if (getProject() != null) {
			try {
				PackageInfoList packageInfoList = ProjectFilesHelper.getPackagesInfo(getProject());
				if (packageInfoList.removePackageInfo(dp, getProject().getName())) {
					// Persist the info only if an update was made.
					ProjectFilesHelper.updatePackagesInfoList(getProject(), packageInfoList);
				}
			} catch (Exception e) {
				throw new RapidDeployException(e.getMessage(), e);
			}
		}
	}

	/**
	 * Reconciles the stored list with dps in two passes: cleanUpInfo runs first, then an entry is
	 * added for each package that lookUpInfo cannot find. The list is written once, only if either
	 * pass changed it, and dps is returned as given.
	 */
	protected List<DeploymentPackage> updatePackagesInfo(List<DeploymentPackage> dps, boolean promotionDir) {
		if (getProject() != null) {
			try {
				PackageInfoList packageInfoList = ProjectFilesHelper.getPackagesInfo(getProject());
				boolean changed = false;
				if (packageInfoList.cleanUpInfo(dps, getProject().getName(), promotionDir)) {
					changed = true;
				}
				for (DeploymentPackage dp : dps) {
					if (!packageInfoList.lookUpInfo(dp, getProject().getName(), promotionDir)) {
						packageInfoList.setPackageInfo(dp, getProject().getName());
						changed = true;
					}
				}
				if (changed) {
					// Persist the info only if a change was made.
					ProjectFilesHelper.updatePackagesInfoList(getProject(), packageInfoList);
				}
			} catch (Exception e) {
				throw new RapidDeployException(e.getMessage(), e);
			}
		}
		return dps;
	}

	/**
	 * Progress lines go to a MessageListLog over a new list that is not kept. Callers of this
	 * overload therefore see only the map or the exception.
	 */
	public static Map<String, List<File>> convertResourcesToMap(Set<Resource> resources)
			throws RapidDeployBusinessException {
		return convertResourcesToMap(resources, new MessageListLog("", new ArrayList<>()));
	}

	/**
	 * Only resources in Library format contribute; others are skipped. Each one needs a resource
	 * plugin and an existing local path. A resource whose plugin has no ResourceManager adds
	 * nothing. Files from every resource go into one shared map.
	 */
	public static Map<String, List<File>> convertResourcesToMap(Set<Resource> resources, Log cLog)
			throws RapidDeployBusinessException {
		Map<String, List<File>> map = new HashMap<>();
		for (Resource resource : resources) {
			if (resource.getResourceFormat().equals(ResourceFormat.Library)) {

				IPluginResource resouce = ResourceHandlerFactory.getResourcePluginImpl(resource);

				if (resouce == null) {
					throw new RapidDeployBusinessException(
							"Resource plugin [" + resource.getResourceType() + "] not found.\n");
				}

				cLog.info("Fetching Resource: " + resouce.toString());

				try {
					File checkFileExist = new File(resource.getPath());

					if (!checkFileExist.exists()) {
						throw new RapidDeployBusinessException(
								"Resource [" + resource.getName() + "] with path [" + resource.getPath()
										+ "] does not exist.\n");
					}

					ResourceManager<?> rm = resouce.getResourceManager();

					if (rm != null) {
						File file = rm.getFile();
						// A null file or blank path stops package creation instead of building the
						// package without the resource.
						if (file != null && !StringUtils.isBlank(file.getAbsolutePath())) {
							if (!file.canRead()) {
								throw new RapidDeployException("Resource File with path [" + file.getAbsolutePath()
										+ "] could not be read. Please check the Project Resource [" + resource.getName()
										+ "] before retrying package creation");
							}
							cLog.info("Resource File Path: " + file);
							FileServices.addResourcesToMap(file, map, resource.getPackageRelativePath());

							// A .rdlnk file is read back as a serialized IResourceLink. Its
							// checksum file is produced in a new temp directory and added under
							// the same relative path as the link. A missing checksum file is only
							// logged, but any exception here ends the build.
							if (file.getName().endsWith(".rdlnk")) {
								try {
									IResourceLink resourceLink = (IResourceLink) FileServices.readObject(file);
									File checksumFile = resourceLink.checksumResource(FileServices.createTempDirectory());
									if (checksumFile != null) {
										cLog.info("Remote checksum File Path: " + checksumFile);
										FileServices.addResourcesToMap(checksumFile, map, resource.getPackageRelativePath());
									} else {
										cLog.error("Remote checksum File not found!");
									}
								} catch (Exception e) {
									throw new RapidDeployException("Resource Link [" + file.getName() + "] checksum operation failed: ERROR: " + e.getMessage(), e);
								}
							}
						} else {
							throw new RapidDeployException("Resource File could not be retrieved. Please check the Project Resource [" + resource.getName() + "] before retrying package creation.");
						}
					}
				} catch (RapidDeployException e) {
					throw new RapidDeployBusinessException(e.getMessage() + "\n");
				}
			}
		}
		return map;
	}

	/**
	 * Collects manifest attributes for the jar branch. Build-Date is the current time in
	 * Date.toString() form. Revision-number is added only when the package has one, while the
	 * other values are put as returned, even if null.
	 */
	protected HashMap<String, String> setManifestEntries(Project project, DeploymentPackage dp, UserDetail user) {
		HashMap<String, String> entries = new HashMap<>();
		entries.put("Project-Name", project.getName());
		entries.put("Implementation-Version", dp.getPackagename());
		entries.put("Implementation-Description", dp.getComment());
		entries.put("Built-By", user.getUsername());
		entries.put("Build-Date", new Date().toString());
		if (dp.getRevisionNumber() != null) {
			entries.put("Revision-number", dp.getRevisionNumber());
		}
		return entries;
	}

	/**
	 * These are the default capabilities: single archives may be modified, promoted and deleted.
	 * Whole-project archive deletion is unsupported, so deleteProjectArchives does nothing and
	 * returns false. Subclasses override these to change what callers may do.
	 */
	public boolean canModifyArchive() {
		return true;
	}

	@Override
	public boolean canPromoteArchive() {
		return true;
	}

	public boolean canDeleteArchive() {
		return true;
	}

	@Override
	public boolean canDeleteProjectArchives() {
		return false;
	}

	@Override
	public boolean deleteProjectArchives() {
		return false;
	}

}
