package com.jalvilia.rapiddeploy.service.plugin.projectfiles;

import com.jalvilia.rapiddeploy.domain.deploy.ArchiveType;
import com.jalvilia.rapiddeploy.domain.deploy.Classpath;
import com.jalvilia.rapiddeploy.domain.deploy.ClasspathEntry;
import com.jalvilia.rapiddeploy.domain.deploy.DeploymentComponent;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.DeploymentPackage;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentPropertyFileServices;
import com.jalvilia.rapiddeploy.domain.orchestration.BatchDefinition;
import com.jalvilia.rapiddeploy.domain.orchestration.Orchestration;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginScm;
import com.jalvilia.rapiddeploy.domain.task.Tasks;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvCondition;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvFailureBranch;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTarget;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTask;
import com.jalvilia.rapiddeploy.domain.xml.blueprint.BlueprintData;
import com.jalvilia.rapiddeploy.domain.xml.deploy.PackageInfoList;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DataDictionary;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DictionaryEntry;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.service.cm.CmHandlerFactory;
import com.jalvilia.rapiddeploy.service.deploy.NodeFileReader;
import com.jalvilia.rapiddeploy.service.job.JobCommand;
import com.jalvilia.rapiddeploy.service.plugin.PluginServiceHelper;
import com.jalvilia.rapiddeploy.utilities.bean.ExceptionHelper;
import com.jalvilia.rapiddeploy.utilities.compress.GenericArchiveFileHelper;
import com.jalvilia.rapiddeploy.utilities.config.GlobalConfig;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;
import com.jalvilia.rapiddeploy.utilities.xml.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.util.FileUtils;

/**
 * This class contains utility methods for deployment of different project content and related files.
 */
public class ProjectFilesHelper {

	private static final Log log = LogFactory.getLog(ProjectFilesHelper.class);

	// Constants
	private static final String SPLIT_STRING = "\r\n|\r|\n";
	private static final String startDelim = PropertyCache.getProperty("data.dictionary.delim.start");
	private static final String endDelim = PropertyCache.getProperty("data.dictionary.delim.end");
	private static final String DEFAULT_ORCHESTRATION_FILE = PropertyCache.getProperty("deployment.orchestration.filename");
	private static final String DICTIONARY_FILESET_INCLUDE = PropertyCache.getProperty("data.dictionary.discovery.fileset.include");
	private static final String DICTIONARY_FILESET_EXCLUDE = PropertyCache.getProperty("data.dictionary.discovery.fileset.exclude");
	/**
	 * The default is 52428800 bytes, i.e. 50 MiB. Larger files are not scanned for tokens.
	 */
	private static final Number DICTIONARY_FILE_MAX_SIZE = PropertyCache.getPropertyAsNumber("data.dictionary.discovery.max.file.size", 52428800);

	// Sub-folder relative path.
	private static final String TEMPLATES_DIR = "templates";

	private static final String DEFAULT_CM_COMMENT = "RapidDeploy";
	private static final String RESOURCE_FILE = "resource.xml";
	private static final String CLASSPATH_FILE = "classpath.xml";
	private static final String BLUEPRINT_DATA_FILE = ".blueprint";

	/**
	 * For example, "srv1", "dev" and "shop" give "srv1.dev.shop". getApplicationFromName parses
	 * names of this form back.
	 */
	public static String constructTargetName(String serverName, String environmentName, String applicationName) {
		return serverName + "." + environmentName + "." + applicationName;

	}

	public static String constructTargetNamePrefix(String serverName, String environmentName) {
		return serverName + "." + environmentName + ".";

	}

	/**
	 * From a deployment file, parse the name to determine the application it represents.
	 * 
	 * @param file
	 * @return
	 */
	public static DeploymentComponent getApplicationFromName(File file) {
		// Only the last extension is removed, so "srv1.dev.shop.xml" yields "srv1.dev.shop".
		return getApplicationFromName(FilenameUtils.removeExtension(file.getName()));
	}

	/**
	 * From an application name, parse the name to determine the application it represents.
	 * 
	 * @param name
	 * @return
	 */
	public static DeploymentComponent getApplicationFromName(String name) {

		// Needs at least three parts: server, environment and application. Extra parts are
		// ignored; fewer give null.
		List<String> splits = NodeFileReader.parseNodes(name);
		if (splits.size() >= 3) {
			String serverName = splits.get(0);

			String environmentName = splits.get(1);
			String applicationName = splits.get(2);
			Server node = new Server(serverName);
			Environment cell = new Environment(environmentName, node);
			return new DeploymentComponent(applicationName, cell);
		}

		return null;
	}

	/**
	 * From a project, list all the data dictionary tokens and the files where they were found, using the project root folder.
	 * 
	 * @param project
	 * @return
	 */
	public static Map<String, Set<String>> getAllTokensInAllFiles(Project project) {

		// Token keys and file paths come out sorted, through TreeMap and TreeSet.
		String directory = ProjectFilesHelper.getProjectRoot(project);

		File directoryFile = new File(directory);

		Map<String, Set<String>> allTokenMap = new TreeMap<String, Set<String>>();

		for (File file : FileServices.listFiles(directoryFile, DICTIONARY_FILESET_INCLUDE, DICTIONARY_FILESET_EXCLUDE)) {

			// Skips folders, files over the size limit, the dictionary file itself and files that
			// are not text.
			if (file.isFile() && file.length() <= DICTIONARY_FILE_MAX_SIZE.longValue() && !file.getAbsolutePath().endsWith("data-dictionary.xml")
					&& FileServices.isTextFile(file)) {

				String data = FileServices.readFileAsString(file);

				// A cheap check so that files without the start delimiter are never split.
				if (data.contains(startDelim)) {

					// add in tokens and token locations
					String[] dictionaryInstances = data.split(SPLIT_STRING);
					List<EnvironmentProperty> fileTokenList = EnvironmentPropertyFileServices.getKeysFromTokenizedStringArray(dictionaryInstances, startDelim, endDelim);

					for (EnvironmentProperty fileToken : fileTokenList) {

						String key = fileToken.getKey();

						// The key is registered before its path is computed. If the relative path
						// fails, the token still appears, possibly with no file.
						if (!allTokenMap.containsKey(key)) {

							allTokenMap.put(key, new TreeSet<String>());
						}

						try {
							// Paths are relative to the project root and use forward slashes, e.g.
							// "conf/app.properties".
							allTokenMap.get(key).add(FilenameUtils.separatorsToUnix(FileUtils.getRelativePath(directoryFile, file)));

						} catch (Exception e) {
							log.fatal(e.getMessage(), e);
						}
					}
				}
			}
		}

		return allTokenMap;
	}

	/**
	 * From the given dictionary entries, list all the data dictionary tokens and the keys of the entries where they were found.
	 * 
	 * @param dictionaryEntries
	 * @return
	 */
	public static Map<String, Set<String>> getAllTokensInDictionaryEntries(Collection<DictionaryEntry> dictionaryEntries) {

		Map<String, Set<String>> allTokenMap = new TreeMap<String, Set<String>>();

		// Maps each token found in an entry's values to the keys of the entries that use it.
		for (DictionaryEntry entry : dictionaryEntries) {

			Collection<String> dictionaryValues = entry.getAllValues();
			String[] dictionaryInstances = dictionaryValues.toArray(new String[dictionaryValues.size()]);
			List<EnvironmentProperty> dictionaryTokenList = EnvironmentPropertyFileServices.getKeysFromTokenizedStringArray(dictionaryInstances, startDelim, endDelim);

			for (EnvironmentProperty dictionaryToken : dictionaryTokenList) {

				String key = dictionaryToken.getKey();

				// add in tokens and token locations
				Set<String> valuesSet = allTokenMap.get(key);

				if (valuesSet == null) {

					valuesSet = new TreeSet<String>();
					allTokenMap.put(key, valuesSet);
				}

				valuesSet.add(entry.getKey());

			}

		}

		return allTokenMap;
	}

	/**
	 * This method will extract the root content folder from a project.
	 * 
	 * 
	 * @param project
	 *            The project to lookup
	 * 
	 * @return The content folder of the inputed project
	 */
	public static final String getProjectRoot(Project project) {
		return CmHandlerFactory.getCmType(project).getRoot();
	}

	/**
	 * This will return the file path of an orchestration file. If the filename is null it will assume the default orchestration file name.
	 * 
	 * 
	 * @param project
	 *            Project to fetch file from
	 * 
	 * @return Orchestration File Path
	 */
	public static String getOrchestrationFilePath(Project project) {
		// A null orchestration file name means the default name from the properties.
		if (project.getOrchestrationFileName() == null) {
			return FilenameUtils.separatorsToSystem(getProjectRoot(project) + OsUtils.getFileSep() + DEFAULT_ORCHESTRATION_FILE);
		}

		return FilenameUtils.separatorsToSystem(getProjectRoot(project) + OsUtils.getFileSep() + project.getOrchestrationFileName());
	}

	/**
	 * This will return the file path of the project blueprint data file.
	 * 
	 * 
	 * @param project
	 *            Project to fetch file from
	 * 
	 * @return Blueprint Data File Path
	 */
	public static String getBlueprintDataFilePath(Project project) {
		return FilenameUtils.separatorsToSystem(getProjectRoot(project) + OsUtils.getFileSep() + BLUEPRINT_DATA_FILE);
	}

	/**
	 * This will return the file path for the project classpath details.
	 * 
	 * 
	 * @param project
	 *            Project to fetch file from
	 * 
	 * @return Classpath File Path
	 */
	public static String getClasspathFilePath(Project project) {
		return FilenameUtils.separatorsToSystem(getProjectRoot(project) + OsUtils.getFileSep() + CLASSPATH_FILE);
	}

	/**
	 * This will return the file path for the project resources file.
	 * 
	 * 
	 * @param project
	 *            Project to fetch file from
	 * 
	 * @return Resources File Path
	 */
	public static String getResourcesFilePath(Project project) {
		return FilenameUtils.separatorsToSystem(getProjectRoot(project) + OsUtils.getFileSep() + RESOURCE_FILE);
	}

	/**
	 * This will return the file path for the project's log4j configuration file.
	 * 
	 * 
	 * @param project
	 *            - Project to fetch file from.
	 * 
	 * @return Path to the Log4J File.
	 */
	public static String getLog4JFilePath(Project project) {
		return FilenameUtils.separatorsToSystem(getProjectRoot(project) + OsUtils.getFileSep() + JobCommand.LOG4J_FILE);
	}

	/**
	 * This will construct the local job log file path.
	 * 
	 * 
	 * @param project
	 *            - Project to be ran locally.
	 * @param server
	 *            - Server the job will run on.
	 * @param globalConfig
	 *            - Global Configuration Object.
	 * 
	 * @return Path to the Log Job File.
	 */
	public static String constructJobLogFilePath(Project project, Server server, GlobalConfig globalConfig) {
		// For example, project "Shop" and server display name "web1" give "<log
		// dir>/RapidDeploy_Shop_web1_<date>.log". With a blank display name the server part is
		// left out.
		StringBuffer buffer = new StringBuffer(project.getLogDirectory());

		// Prepend RapidDeploy_<Project>_ to the job log file name
		buffer.append("/RapidDeploy_").append(project.getName()).append("_");

		// Append Server display name
		if (server != null && StringUtils.isNotBlank(server.getDisplayname())) {
			buffer.append(server.getDisplayname()).append("_");
		}

		// Append current date
		buffer.append(globalConfig.createDateForLogName()).append(".log");

		return FilenameUtils.separatorsToSystem(buffer.toString());
	}

	/**
	 * This will return the classpath for a project.
	 * 
	 * @param project
	 *            Project to configure the classpath for.
	 * 
	 * @return the project task classpath
	 */
	public static Classpath getClasspath(Project project) {
		// The classpath is read once and then kept on the project.
		if (project != null) {
			if (project.getClasspath() == null) {

				// Set before reading, so a missing or unreadable file leaves an empty classpath
				// rather than null, and the file is not read again.
				project.setClasspath(new Classpath());

				File classpathFile = new File(getClasspathFilePath(project));
				if (classpathFile.canRead()) {
					try {
						project.setClasspath(XMLFileToObjectReader.xmlToObject(Classpath.class,
								org.apache.commons.io.FileUtils.readFileToString(classpathFile, Charset.defaultCharset()), true));
					} catch (Exception e) {
						log.error("The classpath file could not be loaded: " + ExceptionHelper.stack2string(e), e.getCause());
					}
				}

				// update the dependencies
				for (ClasspathEntry classpathEntry : project.getClasspath().getClasspathEntries()) {
					PluginServiceHelper.attachDependecies(classpathEntry);
				}

			}
			return project.getClasspath();
		}

		return new Classpath();
	}

	/**
	 * This will return the blueprint data for a project.
	 * 
	 * @param project
	 *            Project to load the blueprint data for.
	 * 
	 * @return the blueprint data object
	 */
	public static BlueprintData getBlueprintData(Project project) {
		if (project != null) {
			// Unlike the classpath, the blueprint data is read on every call. Clearing it first
			// makes an unreadable or absent file give null.
			project.setBlueprintData(null);

			File blueprintDataFile = new File(getBlueprintDataFilePath(project));
			if (blueprintDataFile.canRead()) {
				try {
					project.setBlueprintData(XMLFileToObjectReader.xmlToObject(BlueprintData.class,
							org.apache.commons.io.FileUtils.readFileToString(blueprintDataFile, Charset.defaultCharset()), true));
				} catch (Exception e) {
					log.error("The blueprint data file could not be loaded: " + ExceptionHelper.stack2string(e), e.getCause());
				}
			}

			return project.getBlueprintData();

		}

		return null;

	}

	/**
	 * This will return the file for the orchestration file, and will not read or attempt to convert the data to an object.
	 * 
	 * @param project
	 *            Project to get orchestration object for.
	 * 
	 * @return the orchestration file object
	 */
	public static File getOrchestrationFile(Project project) {
		if (project != null) {
			return new File(getOrchestrationFilePath(project));
		}
		return null;

	}

	/**
	 * Load the project log4j properties file from the file system.
	 * 
	 * @param project
	 *            Project to load Log4J settings for.
	 * @return The file that contains the job Log4J settings.
	 */
	public static File getLog4JFile(Project project) {
		if (project != null) {
			return new File(getLog4JFilePath(project));
		}
		return null;
	}

	/**
	 * This will return the tasks in the orchestration file from the project content folder.
	 * 
	 * @param project
	 *            Project to get associated tasks from.
	 * 
	 * @return the orchestration tasks
	 */
	public static List<MvTask> getOrchestrationProjectTasks(Project project) {
		if (project != null) {
			if (project.getOrchestration() == null) {

				Orchestration orchestration = new Orchestration();
				try {

					File orchestrationFile = getOrchestrationFile(project);
					String xml = org.apache.commons.io.FileUtils.readFileToString(orchestrationFile, Charset.defaultCharset());
					xml = XMLUtils.convert(xml);
					BatchDefinition batchDefinition = BatchDefinition.newInstance(xml);
					orchestration.setBatchDefinition(batchDefinition);
				} catch (Exception e) {
					log.error("The orchestration file could not be loaded: " + ExceptionHelper.stack2string(e));
				} finally {
					// Stored in finally, so a failed read caches an empty Orchestration and the
					// file is not read again. The method then returns null.
					project.setOrchestration(orchestration);
				}
			}

			// The batch definition is null when the file could not be parsed.
			if (project.getOrchestration().getBatchDefinition() != null) {
				return project.getOrchestration().getBatchDefinition().getMvTasks().getTask();
			}
		}
		return null;
	}

	/**
	 * This will return the failure branches in the orchestration file from the project content folder.
	 * 
	 * @param project
	 *            Project to get associated failure branches from.
	 * 
	 * @return the orchestration failure branches
	 */
	public static List<MvFailureBranch> getOrchestrationProjectFailureBranches(Project project) {
		if (project != null) {
			if (project.getOrchestration() == null) {

				Orchestration orchestration = new Orchestration();
				try {

					File orchestrationFile = getOrchestrationFile(project);
					String xml = org.apache.commons.io.FileUtils.readFileToString(orchestrationFile, Charset.defaultCharset());
					xml = XMLUtils.convert(xml);
					BatchDefinition batchDefinition = BatchDefinition.newInstance(xml);
					orchestration.setBatchDefinition(batchDefinition);
				} catch (Exception e) {
					log.error("The orchestration file could not be loaded: " + ExceptionHelper.stack2string(e));
				} finally {
					// As for the tasks, a failed read is cached as an empty Orchestration.
					project.setOrchestration(orchestration);
				}
			}

			if (project.getOrchestration().getBatchDefinition() != null) {
				return project.getOrchestration().getBatchDefinition().getMvFailureBranches();
			}
		}
		return null;
	}

	/**
	 * This will return the PackageInfoList that is configured for the given project. If one does not exist, it will create a new one, store it in the CM and assign it to the project.
	 * 
	 * @param project
	 * @return
	 * @throws Exception
	 */
	public static PackageInfoList getPackagesInfo(Project project) throws Exception {

		String rootPath = ProjectFilesHelper.getProjectRoot(project);

		IPluginScm scmHandler = CmHandlerFactory.getCmType(project);

		File infoFile = new File(rootPath + File.separator + "packages-info.xml");

		// Checkout follows startCmOperation. The file is checked in only when it is created here;
		// an existing file is just loaded.
		scmHandler.startCmOperation(infoFile, ProjectFilesHelper.DEFAULT_CM_COMMENT);
		scmHandler.checkout(infoFile, ProjectFilesHelper.DEFAULT_CM_COMMENT);

		PackageInfoList packageInfoList = null;

		if (!infoFile.exists()) {
			packageInfoList = PackageInfoList.createNew(rootPath);
			scmHandler.checkin(infoFile, ProjectFilesHelper.DEFAULT_CM_COMMENT);

			project.setPackagesInfo(packageInfoList);
		} else {
			packageInfoList = PackageInfoList.load(rootPath);
			project.setPackagesInfo(packageInfoList);
		}
		scmHandler.completeCmOperation(infoFile, ProjectFilesHelper.DEFAULT_CM_COMMENT);

		return project.getPackagesInfo();
	}

	/**
	 * This will return a file object for the packages-info.xml file.
	 * 
	 * @param project
	 * @return
	 */
	public static File getPackagesInfoFile(Project project) {
		return new File(getProjectRoot(project) + File.separator + "packages-info.xml");
	}

	/**
	 * This will create a new packages-info file under the project root path. This will not load it, just create it as a file.
	 * 
	 * @param project
	 * @return
	 */
	public static PackageInfoList createNewPackagesInfo(Project project) {

		return createNewPackagesInfo(getProjectRoot(project));
	}

	/**
	 * This will create a new packages-info file under the local root path. This will not load it, just create it as a file.
	 * 
	 * @param rootPath
	 * @return
	 */
	public static PackageInfoList createNewPackagesInfo(String rootPath) {

		File rootFolder = new File(rootPath);

		// A file is written only when the root is a readable, writable folder. Otherwise an
		// in-memory list for that path is returned.
		if (rootFolder.exists() && rootFolder.isDirectory() && rootFolder.canRead() && rootFolder.canWrite()) {

			return PackageInfoList.createNew(rootPath);

		} else {

			return new PackageInfoList(rootPath);
		}

	}

	/**
	 * This will store the new package info file into the CM and then to the project.
	 * 
	 * @param project
	 * @param packageInfoList
	 * @throws Exception
	 */
	public static void updatePackagesInfoList(Project project, PackageInfoList packageInfoList) throws Exception {

		IPluginScm scmHandler = CmHandlerFactory.getCmType(project);
		File infoFile = new File(ProjectFilesHelper.getProjectRoot(project) + File.separator + "packages-info.xml");
		scmHandler.startCmOperation(infoFile, ProjectFilesHelper.DEFAULT_CM_COMMENT);
		// Written between startCmOperation and checkin so the check-in carries the new content.
		packageInfoList.writeFile();
		scmHandler.checkin(infoFile, ProjectFilesHelper.DEFAULT_CM_COMMENT);
		scmHandler.completeCmOperation(infoFile, ProjectFilesHelper.DEFAULT_CM_COMMENT);

		project.setPackagesInfo(packageInfoList);
	}

	/**
	 * From a given deployment package, locate and return the data dictionary within the package.
	 * 
	 * @param deploymentPackage
	 * @return DataDictionary If found, otherwise null will be returned.
	 * @throws IOException
	 */
	public static DataDictionary getDictionaryFromPackage(DeploymentPackage deploymentPackage) throws IOException {

		File deployPkgFile = new File(deploymentPackage.getPackageFile());

		if (!deployPkgFile.exists() || !deployPkgFile.canRead()) {

			if (log.isDebugEnabled()) {
				log.debug("Deployment Package File cannot be read or does not exist.");
			}
			return null;
		}

		if (log.isDebugEnabled()) {
			log.debug("Looking package entry [data-dictionary.xml]");
		}

		FileInputStream fis = null;
		ArchiveInputStream is = null;

		// Temporary folder the dictionary entry is extracted to
		File tmpFolder = new File(OsUtils.getTmpDir() + File.separator + UUID.randomUUID().toString());
		// A fresh UUID folder per call keeps parallel calls apart. It is deleted in finally on
		// every path, including the null returns.
		tmpFolder.mkdirs();

		try {

			fis = new FileInputStream(deployPkgFile);

			// Any archive type other than tar is read as zip.
			if (deploymentPackage.getArchiveType().equals(ArchiveType.tar)) {

				is = new TarArchiveInputStream(fis);

			} else {
				is = new ZipArchiveInputStream(fis);
			}

			byte[] dictionaryContent = GenericArchiveFileHelper.readArchiveEntry(is, "data-dictionary.xml");

			if (dictionaryContent == null) {
				return null;
			}

			log.debug("Dictionary content found in archive file!");

			// Create the file in the tmp folder
			File dictFile = new File(tmpFolder.getPath() + File.separator + "data-dictionary.xml");

			// Write the contents to the file.
			org.apache.commons.io.FileUtils.writeByteArrayToFile(dictFile, dictionaryContent);

			if (!dictFile.exists() || !dictFile.canRead()) {
				log.debug("Dictionary file cannot be read or does not exist.");
				return null;
			}

			// load takes the folder, which is why the entry is written under the name
			// data-dictionary.xml.
			return DataDictionary.load(tmpFolder.getAbsolutePath());

		} finally {

			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(fis);

			FileServices.delete(tmpFolder, false);
		}
	}

	/**
	 * This will return the dictionary that is configured for the given project.
	 * 
	 * @param project
	 * @return The dictionary of this project, or an empty one on fail
	 */
	public static DataDictionary getDictionaryQuietly(Project project) {
		return getDictionary(project, false);
	}

	/**
	 * This will load the dictionary from the root path of the given project.
	 * 
	 * @param project
	 * @return The dictionary for this project
	 */
	public static DataDictionary loadDictionaryQuietly(Project project) {
		return getDictionary(ProjectFilesHelper.getProjectRoot(project), false);
	}

	/**
	 * This will return the dictionary that is configured for the given project.
	 * 
	 * @param project
	 * @return The dictionary of this project
	 * @throws RapidDeployException
	 */
	public static DataDictionary getDictionary(Project project) {
		return getDictionary(project, true);
	}

	/**
	 * This will load the dictionary from the root path of the given project.
	 * 
	 * @param project
	 * @return The dictionary of this project
	 */
	public static DataDictionary loadDictionary(Project project) {
		return getDictionary(ProjectFilesHelper.getProjectRoot(project), true);
	}

	/**
	 * This will return the dictionary that is configured for the given project.
	 * 
	 * @param project
	 * @return The dictionary of given project, or an empty one on fail, if failOnError=false
	 * @throws RapidDeployException
	 */
	private static DataDictionary getDictionary(Project project, boolean failOnError) {
		// Loaded once and kept on the project. When not failing, an empty dictionary is cached
		// after an error, so the file is not retried.
		if (project.getDataDictionary() == null) {
			try {
				String projectRoot = ProjectFilesHelper.getProjectRoot(project);
				project.setDataDictionary(getDictionary(projectRoot, failOnError));
			} catch (RapidDeployException e) {
				if (failOnError) {
					throw e;
				}

				log.warn(e.getMessage(), e);
				project.setDataDictionary(new DataDictionary());
			}
		}

		return project.getDataDictionary();
	}

	/**
	 * This will load the dictionary for the given rootPath. This will not throw an exception on failed load.
	 * 
	 * @param rootPath
	 * @return The dictionary for this rootPath, or a new one on fail.
	 */
	public static DataDictionary getDictionary(String rootPath) {
		return getDictionary(rootPath, false);
	}

	/**
	 * This will load the dictionary for the given rootPath.
	 * 
	 * @param rootPath
	 * @param failOnError
	 *            - false to return a new dictionary on fail, or true to throw an exception
	 * @return The dictionary for this rootPath
	 * @throws RapidDeployException
	 */
	public static DataDictionary getDictionary(String rootPath, boolean failOnError) {
		try {
			return DataDictionary.load(rootPath);
		} catch (RapidDeployException e) {
			// Quiet path: this creates a new dictionary, which writes a file under rootPath when
			// that folder is writable.
			if (!failOnError) {
				log.warn(e.getMessage(), e);
				return createNewDataDictionary(rootPath);
			}

			throw e;
		}
	}

	/**
	 * This will return a dictionary object from the given byte[].
	 * 
	 * @param data
	 * @return The dictionary the byte[] represents, never throws an exception
	 */
	public static DataDictionary getDictionary(byte[] data) {
		File tmpFolder = new File(OsUtils.getTmpDir() + File.separator + UUID.randomUUID().toString());
		try {
			tmpFolder.mkdirs();

			// Create the file in the tmp folder
			File dictFile = new File(tmpFolder.getPath() + File.separator + "data-dictionary.xml");

			// Write the contents to the file.
			org.apache.commons.io.FileUtils.writeByteArrayToFile(dictFile, data);

			// Uses the quiet load, so unparsable bytes give a new dictionary made in the temp
			// folder, which is then deleted.
			return getDictionary(tmpFolder.getAbsolutePath());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			FileServices.delete(tmpFolder, false);
		}

		return new DataDictionary();
	}

	/**
	 * This will create a new data dictionary under the project root path. This will not load it, just create it as a file.
	 * 
	 * @param project
	 * @return
	 */
	public static DataDictionary createNewDataDictionary(Project project) {

		return createNewDataDictionary(ProjectFilesHelper.getProjectRoot(project));
	}

	/**
	 * This will create a new data dictionary and store it in under the local root path. This will not load it, just create it as a file.
	 * 
	 * @param rootPath
	 * @return
	 */
	public static DataDictionary createNewDataDictionary(String rootPath) {

		File rootFolder = new File(rootPath);

		if (rootFolder.exists() && rootFolder.isDirectory() && rootFolder.canRead() && rootFolder.canWrite()) {

			return DataDictionary.createNew(rootPath);

		} else {

			return new DataDictionary(rootPath);
		}

	}

	/**
	 * This will return a file object for the data-dictionary.xml file.
	 * 
	 * @param project
	 * @return
	 */
	public static File getDictionaryFile(Project project) {
		return new File(ProjectFilesHelper.getProjectRoot(project) + File.separator + "data-dictionary.xml");
	}

	/**
	 * This will return the template path of a given project.
	 * 
	 * @param project
	 * @return The path to the templates directory.
	 */
	public static String getTemplatesDirectoryRoot(Project project) {
		return ProjectFilesHelper.getProjectRoot(project) + File.separator + getTemplatesDirectoryRelPath();
	}

	/**
	 * This will return the relative path to the task templates directory.
	 * 
	 * @return The relative path to the templates directory.
	 */
	public static String getTemplatesDirectoryRelPath() {
		return TEMPLATES_DIR;
	}

	/**
	 * Will replace all path variables, providing it uses 'generic' ${VARIABLE_NAME} notation. For example, replace ${MV_HOME}\content with /platform/MV_HOME/content, etc.
	 * 
	 * 
	 * @param textData
	 *            Text to replace path variables.
	 * 
	 * @return The input text with all path variables replaced with platform dependent paths
	 */
	public static String replaceVariablesToPaths(String textData) {

		// For example, with MV_HOME "/opt/mv", "${MV_HOME}/content" becomes "/opt/mv/content". The
		// pattern consumes one separator after the variable because the replacement ends with one.
		return replaceToUserHomePath(replaceToTempDirPath(replaceToMvHomePath(textData)));

	}

	/**
	 * Will replace all path variables in text. For example, replace ${MV_HOME} with /platform/MV_HOME.
	 * 
	 * 
	 * @param textData
	 *            Text to replace variables with paths
	 * 
	 * @return The input text with all platform dependent paths for the currently used platform.
	 */
	private static String replaceToMvHomePath(String textData) {

		// Backslashes in the path are doubled because replaceAll reads them as escapes in the
		// replacement. Otherwise "C:\mv\" would lose its backslashes.
		return textData.replaceAll("\\$\\{MV_HOME\\}[\\\\|\\/]?", (OsUtils.getMvHome() + File.separator).replaceAll("\\\\", "\\\\\\\\"));

	}

	private static String replaceToUserHomePath(String textData) {

		return textData.replaceAll("\\$\\{USER_HOME\\}[\\\\|\\/]?", (OsUtils.getUserHome() + File.separator).replaceAll("\\\\", "\\\\\\\\"));

	}

	private static String replaceToTempDirPath(String textData) {

		return textData.replaceAll("\\$\\{TMP_DIR\\}[\\\\|\\/]?", (OsUtils.getTmpDir() + File.separator).replaceAll("\\\\", "\\\\\\\\"));

	}

	/**
	 * Will replace all platform dependent paths with path variables, using 'generic' ${VARIABLE_NAME} notation. For example, transform a project content location from /platform/MV_HOME/content to ${MV_HOME}/content, etc.
	 * 
	 * 
	 * @param textData
	 *            Text to transform from platform specific to generic variables.
	 * 
	 * @return The input text with all platform dependent paths transformed to generic paths.
	 */
	public static String replacePathsToVariables(String textData) {
		// Order matters when one folder lies inside another. With USER_HOME "/home/u" and MV_HOME
		// "/home/u/mv", MV_HOME goes first, so the text becomes "${MV_HOME}" rather than
		// "${USER_HOME}/mv".
		return replaceToUserHomeVariable(replaceToTempDirVariable(replaceToMvHomeVariable(textData)));
	}

	/**
	 * Will replace all platform dependent paths with ${MV_HOME} in the string. For example, replace the /platform/MV_HOME path with ${MV_HOME}.
	 * 
	 * 
	 * @param textData
	 *            Text to replace MV_HOME with ${MV_HOME}
	 * 
	 * @return The input text with all platform dependent paths replaced with ${MV_HOME}
	 */
	private static String replaceToMvHomeVariable(String textData) {

		StringBuilder regexMvHomePath = new StringBuilder();

		// Case is ignored on Mac and Windows only.
		if (OsUtils.isMac() || OsUtils.isWindows()) {
			regexMvHomePath.append("(?i)");// case insensitive
		}

		// Each separator in the home path becomes "one or more backslashes or one slash", so
		// "C:\mv" also matches "C:/mv" and "C:\\mv".
		regexMvHomePath.append(OsUtils.getMvHome().replaceAll("[\\\\|\\/]", "([\\\\\\\\]+|[\\\\/])"));

		// The $ is escaped so the variable is inserted as literal text.
		return textData.replaceAll(regexMvHomePath.toString(), "\\${MV_HOME}");

	}

	/**
	 * Will replace all user home paths with ${USER_HOME} in the string. For example, replace the /platform/Users/username path with ${USER_HOME}.
	 * 
	 * 
	 * @param textData
	 *            Text to replace USER_HOME with ${USER_HOME}
	 * 
	 * @return The input text with all platform dependent paths replaced with ${USER_HOME}
	 */
	private static String replaceToUserHomeVariable(String textData) {

		StringBuilder regexUserHomePath = new StringBuilder();

		if (OsUtils.isMac() || OsUtils.isWindows()) {
			regexUserHomePath.append("(?i)");// case insensitive
		}

		regexUserHomePath.append(OsUtils.getUserHome().replaceAll("[\\\\|\\/]", "([\\\\\\\\]+|[\\\\/])"));

		return textData.replaceAll(regexUserHomePath.toString(), "\\${USER_HOME}");

	}

	/**
	 * Will replace all platform tmp dir paths with ${TMP_DIR} in the string.
	 * 
	 * @param textData
	 * @return
	 */
	private static String replaceToTempDirVariable(String textData) {

		StringBuilder regexUserHomePath = new StringBuilder();

		if (OsUtils.isMac() || OsUtils.isWindows()) {
			regexUserHomePath.append("(?i)");// case insensitive
		}

		regexUserHomePath.append(OsUtils.getTmpDir().replaceAll("[\\\\|\\/]", "([\\\\\\\\]+|[\\\\/])"));

		return textData.replaceAll(regexUserHomePath.toString(), "\\${TMP_DIR}");

	}

	/**
	 * From a given deployment package, locate and return the requested orchestration file. If the requested file is not found then the default orchestration file will be used.
	 * 
	 * @param project
	 * @param deploymentPackage
	 * @return BatchDefinition If no orchestration is found then a null will be returned
	 * @throws Exception
	 */
	public static BatchDefinition getBatchDefinitionFromPackage(Project project, DeploymentPackage deploymentPackage) throws Exception {

		File deployPkgFile = new File(deploymentPackage.getPackageFile());

		if (!deployPkgFile.exists() || !deployPkgFile.canRead()) {

			if (log.isDebugEnabled()) {
				log.debug("Deployment Package File cannot be read or does not exist.");
			}
			return null;
		}

		if (log.isDebugEnabled()) {
			log.debug("Looking package entry [" + project.getOrchestrationFileName() + "]");
		}

		FileInputStream fis = null;
		ArchiveInputStream is = null;

		try {

			fis = new FileInputStream(deployPkgFile);

			if (deploymentPackage.getArchiveType().equals(ArchiveType.tar)) {

				is = new TarArchiveInputStream(fis);

			} else {
				is = new ZipArchiveInputStream(fis);
			}

			// Archive streams read forward only, so after a miss both streams are closed and the
			// package is reopened to look for the default entry.
			byte[] orchestratioContent = GenericArchiveFileHelper.readArchiveEntry(is, project.getOrchestrationFileName());

			if (orchestratioContent == null) {

				if (log.isDebugEnabled()) {
					log.debug("Orchestration File [" + project.getOrchestrationFileName() + "] not found, Looking for default package entry.");
				}

				IOUtils.closeQuietly(is);
				IOUtils.closeQuietly(fis);
				fis = new FileInputStream(deployPkgFile);
				is = deploymentPackage.getArchiveType().equals(ArchiveType.tar) ? new TarArchiveInputStream(fis) : new ZipArchiveInputStream(fis);

				orchestratioContent = GenericArchiveFileHelper.readArchiveEntry(is, ProjectFilesHelper.DEFAULT_ORCHESTRATION_FILE);
			}

			if (orchestratioContent == null) {
				return null;
			}

			log.debug("Orchestration content found in archive file!");
			// The bytes are decoded with the platform default charset.
			return BatchDefinition.newInstance(XMLUtils.convert(new String(orchestratioContent)));

		} finally {
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(fis);
		}
	}

	/**
	 * <p>
	 * This will return the classpath entries for a given project. If the autoupdate field is set to true it will do a special scan to ensure all required jars specified in the MvTask objects in the
	 * orchestration are also present in the local classpath.
	 * If the field is false, it will simply return the current classpath entries.
	 * </p>
	 * 
	 * @param project
	 * @param autoupdate
	 *            true if the classpath should be automatically injected with any mv task jars discovered in the plugins directory.
	 * @return An array of ClasspathEntry objects.
	 */
	public static ClasspathEntry[] getClassPathEntries(Project project, boolean autoupdate) {

		Classpath classpath = ProjectFilesHelper.getClasspath(project);

		if (autoupdate) {

			// With no configured entries, the default classpath jars are the candidates; otherwise
			// the project's non-classpath files are.
			ClasspathEntry[] projNonClassPathFiles = CollectionUtils.isEmpty(classpath.getClasspathEntries()) ? Classpath.getDefaultClasspathJars() : classpath.getNonClasspathFiles();

			// Process the additional entries by searching for the mv tasks associated with them
			if (projNonClassPathFiles != null && projNonClassPathFiles.length > 0) {
				// Reads only the orchestration already cached on the project. If none is loaded,
				// the list is empty and nothing is added.
				List<String> taskJarPaths = getTaskJarPaths(project);

				// try to match the non-configured classpath items with processed task jar paths
				for (ClasspathEntry nonClasspathEntry : projNonClassPathFiles) {
					for (String taskJarPath : taskJarPaths) {
						if (taskJarPath.equals(nonClasspathEntry.getPath())) {
							// A candidate is added only when its path equals a task jar path
							// exactly.
							classpath.getClasspathEntries().add(nonClasspathEntry);

							// update the dependencies
							PluginServiceHelper.attachDependecies(nonClasspathEntry);

							break;
						}
					}
				}

			}
		}

		return classpath.getClasspathFiles();
	}

	/**
	 * This will find all the mv tasks in the project orchestration object and try to create an absolute path to the jar file of a task. It will parse the full orchestration, looking for tasks in
	 * targets and conditions.
	 * 
	 * @param project
	 * @return The list of task jar paths.
	 */
	public static List<String> getTaskJarPaths(Project project) {
		// Does not read the orchestration file, so load it first through
		// getOrchestrationProjectTasks.
		List<String> taskJarPaths = new ArrayList<String>();
		if (project.getOrchestration() != null && project.getOrchestration() != null && project.getOrchestration().getBatchDefinition() != null && project.getOrchestration().getBatchDefinition().getMvTasks() != null) {
			findTasksJarPaths(project, taskJarPaths, project.getOrchestration().getBatchDefinition().getMvTasks().getTask());
		}
		return taskJarPaths;
	}

	/**
	 * Walks the tasks nested in targets and conditions. An error in one task is logged and the
	 * walk moves on, skipping that task's nested tasks.
	 */
	private static void findTasksJarPaths(Project project, List<String> taskJarPaths, List<MvTask> tasks) {
		if (CollectionUtils.isNotEmpty(tasks)) {
			for (MvTask task : tasks) {
				try {
					findTaskJarPaths(project, taskJarPaths, task);

					if (CollectionUtils.isNotEmpty(task.getTarget())) {
						for (MvTarget target : task.getTarget()) {
							findTasksJarPaths(project, taskJarPaths, target.getTask());
						}
					}

					if (CollectionUtils.isNotEmpty(task.getCondition())) {
						for (MvCondition condition : task.getCondition()) {
							findTasksJarPaths(project, taskJarPaths, condition.getTask());
						}
					}

				} catch (Exception e) {
					log.error("Unable to generate the task jar paths.", e);
				}
			}
		}
	}

	/**
	 * This will look for the jar that contains the implementation of a mv task and add its path to the list.
	 * 
	 * @param project
	 * @param taskJarPaths
	 * @param task
	 */
	private static void findTaskJarPaths(Project project, List<String> taskJarPaths, MvTask task) {

		// If the task has no category, use the first category known for its class
		if (StringUtils.isBlank(task.getCategory())) {
			// This changes the task in the cached orchestration.
			task.setCategory(Tasks.getFirstTaskCategory(task.getClazz()));
		}

		String taskJarLocation = Tasks.getTaskJarLocation(task.getClazz(), task.getCategory());

		if (StringUtils.isNotBlank(taskJarLocation)) {
			// Paths are kept unique, in order of first use.
			if (!taskJarPaths.contains(taskJarLocation)) {
				taskJarPaths.add(taskJarLocation);
			}
		} else {
			// No known jar location, so assume the task class is in the classpath and use its source folder/jar
			try {

				// Class.forName loads and initialises the task class through this class's loader.
				String jarPath = new File(Class.forName(task.getClazz()).getProtectionDomain().getCodeSource().getLocation().getPath()).getAbsolutePath();

				if (!taskJarPaths.contains(jarPath)) {
					taskJarPaths.add(jarPath);
				}
			} catch (ClassNotFoundException e) {
				log.error("Project [" + project.getName() + "] orchestration task class [" + task.getClazz() + "] not found in classpath.  Please check all plugins are installed or the orchestration task class name is correct.", e);
			}

		}
	}

}
