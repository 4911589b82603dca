package com.jalvilia.rapiddeploy.service.plugin.migration.project;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.deploy.xml.XmlProject;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginProjectMigration;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.domain.task.Parameter;
import com.jalvilia.rapiddeploy.domain.task.Task;
import com.jalvilia.rapiddeploy.domain.task.Tasks;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvEntry;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvEntryType;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvParam;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTask;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DataDictionary;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.service.admin.ProjectService;
import com.jalvilia.rapiddeploy.service.plugin.AbstractPluginHandler;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;
import com.jalvilia.rapiddeploy.utilities.config.PropertyUtils;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.spring.AppContext;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base for project-scoped migration plugins. The usual order is orchestration, then dictionary,
 * then variables and configurations, then saveMigration, since each step reads the state the
 * earlier ones set on the project.
 */
public abstract class AbstractProjectMigrationHandler<T> extends AbstractPluginHandler<T> implements IPluginProjectMigration {

	private static final long serialVersionUID = -2538762306113635779L;
	private static final Log log = LogFactory.getLog(AbstractProjectMigrationHandler.class);

	protected final String startDelimiter = PropertyCache.getProperty("data.dictionary.delim.start");
	protected final String endDelimiter = PropertyCache.getProperty("data.dictionary.delim.end");
	protected final String allowedPlaceholderCharacters = PropertyCache.getProperty("data.dictionary.allowed.characters");

	protected static final String DICTIONARY_SUFFIX = ".dict";
	protected static final String ENV_SUFFIX = ".env";
	protected static final String PROPS_SUFFIX = ".props";
	protected static final String XPATH_SUFFIX = ".xpath";
	protected static final String XML_SUFFIX = ".xml";
	protected static final String OLD_SUFFIX = ".old";

	/**
	 * The type of this plugin.
	 *
	 * @return PluginType - always the project migration type.
	 */
	@Override
	public PluginType getPluginType() {
		return PluginType.projectMigration;
	}

	/**
	 * Initializes the Migration Plugin.
	 */
	@Override
	public void init(final Project project) {
		setProject(project);
	}

	/**
	 * Only project scope is supported; every other init variant throws.
	 */
	public void init(final Project project, final Environment env) {
		throw new RuntimeException("Cannot specify a project and an environment for project migration plugins");
	}

	public void init(final Environment env) {
		throw new RuntimeException("Cannot specify an environment for project migration plugins");
	}

	@Override
	public void init(final Server server) {
		throw new RuntimeException("Cannot specify a server for project migration plugins");
	}

	@Override
	public void init(final Resource resource) {
		throw new RuntimeException("Cannot specify a resource for project migration plugins");
	}

	/**
	 * The version of this migration plugin for the pertinent RapidDeploy version.
	 *
	 * @return the version of this migration plugin
	 */
	@Override
	public String getPluginVersion() {
		return "5.2.0";
	}

	/**
	 * Finds the RapidDeploy Orchestration file in the project
	 *
	 * @param initializationClassName Classname of which the orchestration file
	 *                                should contain
	 * @return the RapidDeploy Orchestration file
	 * @throws IOException when there is a problem reading the file
	 */
	protected File findOrchestrationFile(final String initializationClassName) throws IOException {
		final File projectRoot = new File(ProjectFilesHelper.getProjectRoot(this.getProject()));
		final File[] files = FileServices.listFiles(projectRoot, "*.xml", null);
		if (files != null) {
			for (final File file : files) {
				// Returns the first readable XML file that mentions the class name as text, or
				// null when none does.
				if (file.isFile() && file.canRead() && FileServices.contains(file, initializationClassName)) {
					return file;
				}
			}
		}
		return null;
	}

	/**
	 * Migrates Orchestration to latest RapidDeploy version
	 *
	 * @param orchestrationFile The orchestration file to migrate
	 * @param msgs Holds all the success or error messages resulting from the
	 *             migration
	 */
	protected void migrateOrchestration(final File orchestrationFile, final List<Message> msgs) {
		// Sets up orchestration for rest of process
		this.getProject().setOrchestrationFileName(orchestrationFile.getName());
		this.getProject().setOrchestration(getProjectService().readOrchestrationFile(orchestrationFile));

		// Iterate through tasks in orchestration
		final Iterator<MvTask> iterator = this.getProject().getOrchestration().getBatchDefinition().getMvTasks().getTask().iterator();
		// An explicit iterator is used so deprecated tasks can be removed while traversing.
		// Removing from the list inside a for-each would throw ConcurrentModificationException.
		while (iterator.hasNext()) {
			final MvTask orchestrationTask = iterator.next();

			// Gets task meta data
			final Task task = this.getTaskMetadata(orchestrationTask);
			// A task whose class has no entry in the task registry is treated as deprecated.
			if (task == null) {
				// deprecated task, remove from orchestration
				iterator.remove();
				msgs.add(new Message(Severity.WARNING, "Project Migration",
						"WARN: Task [" + orchestrationTask.getName() + "] was removed due to it is deprecated."));
			} else {
				for (final Parameter parameter : task.getParameters().getParameter()) {
					// check for missing manditory parameters that need to be added
					if (!BooleanUtils.toBoolean(parameter.getOptional())) {
						final boolean isMissing = orchestrationTask.getParameter().stream()
								.noneMatch(mvParam -> mvParam.getName().equals(parameter.getName()));
						if (isMissing) {
							final MvParam newParam = new MvParam();
							newParam.setName(parameter.getName());
							newParam.setValue(parameter.getDefaultValue());
							orchestrationTask.getParameter().add(newParam);
							msgs.add(new Message(Severity.INFO, "Project Migration",
									"INFO: Added mandatory Parameter [" + newParam.getName() + "] into Task [" + orchestrationTask.getName() + "]."));
						}
					}
				}
			}
		}
		msgs.add(new Message(Severity.INFO, "Project Migration", "INFO: Orchestration was migrated."));
	}

	/**
	 * Converts variables into the data dictionary format and imports them into the
	 * data dictionary
	 *
	 * @param msgs Holds all the success or error messages resulting from the
	 *             migration
	 */
	protected void migrateDataDictionary(final List<Message> msgs) {
		final File projectRoot = new File(ProjectFilesHelper.getProjectRoot(this.getProject()));
		// Starts a fresh dictionary and attaches it to the project. This must run before
		// migrateVariables and migrateConfigurations, which import only into targets created here.
		final DataDictionary dictionary = ProjectFilesHelper.createNewDataDictionary(this.getProject());
		dictionary.addProject(this.getProject().getName());
		this.getProject().setDataDictionary(dictionary);

		final File[] dictFiles = FileServices.listFiles(projectRoot, "**/" + "*" + AbstractProjectMigrationHandler.DICTIONARY_SUFFIX, "");
		if (dictFiles != null) {
			for (final File dictFile : dictFiles) {
				// The target name is the file name without its extension, e.g. prod.dict gives
				// target prod.
				final String target = FilenameUtils.removeExtension(dictFile.getName());
				dictionary.addTarget(target);
				final Properties properties = PropertyUtils.loadFile(dictFile);
				for (final Object key : properties.keySet()) {
					final String keyString = key.toString();
					// Only keys already wrapped in the configured delimiters are imported as they
					// stand. The others are reported and skipped, yet the target still counts as
					// migrated.
					if (Strings.CS.startsWith(keyString, startDelimiter) && Strings.CS.endsWith(keyString, endDelimiter)) {
						dictionary.importProperty(keyString, properties.getProperty(keyString), target);
					} else {
						msgs.add(new Message(Severity.WARNING, "Project Migration",
								"WARN: Skipped Dicitionary Key [" + keyString + "] in target [" + target + "] due to it has INVALID format."));
					}
				}
				msgs.add(new Message(Severity.INFO, "Project Migration", "INFO: Dictionary target [" + target + "] was migrated."));
			}
		}
	}

	/**
	 * Migrates legacy Environment Variables, Properties, and XPaths into
	 * RapidDeploy data dictionary variables
	 *
	 * @param msgs Holds all the success or error messages resulting from the
	 *             migration
	 */
	protected void migrateVariables(final List<Message> msgs) {
		final File projectRoot = new File(ProjectFilesHelper.getProjectRoot(this.getProject()));
		final DataDictionary dictionary = ProjectFilesHelper.getDictionary(this.getProject());

		// Each legacy file type gets its own key prefix and entry type. These steps read the
		// orchestration, so migrateOrchestration must have loaded it first.
		importVariables(projectRoot, dictionary, "VAR_", AbstractProjectMigrationHandler.ENV_SUFFIX, MvEntryType.VARIABLE, msgs);
		importVariables(projectRoot, dictionary, "PROP_", AbstractProjectMigrationHandler.PROPS_SUFFIX, MvEntryType.PROPERTY, msgs);
		importVariables(projectRoot, dictionary, "XPATH_", AbstractProjectMigrationHandler.XPATH_SUFFIX, MvEntryType.XPATH, msgs);
	}

	/**
	 * Imports the assocciated variables of the legacy xpaths, properties, and
	 * variables into the dictionary
	 *
	 * @param projectRoot The path to the projects directory
	 * @param dictionary  The project's data dictionary
	 * @param keyPrefix   The key prefix for which variables should be converted
	 *                    ex.{[data.dictionary.delim.start]KeyPrefix_VARIABLE_NAME[data.dictionary.delim.end]}
	 * @param fileSuffix  The suffix of the file extension
	 * @param type        The type of the variable
	 * @param msgs        Holds all the success or error messages resulting from the
	 *                    migration
	 */
	private void importVariables(final File projectRoot, final DataDictionary dictionary, final String keyPrefix, final String fileSuffix,
			final MvEntryType type, final List<Message> msgs) {
		final Map<String, String> varsMap = new HashMap<>();
		final File[] files = FileServices.listFiles(projectRoot, "**/" + "*" + fileSuffix, null);
		if (files != null) {
			for (final File file : files) {
				final Properties properties = PropertyUtils.loadFile(file);
				for (final Object key : properties.keySet()) {
					// Values are imported only from files whose base name matches a target already
					// created from a .dict file. For example, prod.env feeds target prod only if
					// prod.dict existed; other files are silently ignored.
					final String target = FilenameUtils.removeExtension(file.getName());
					if (dictionary.hasTarget(target)) {
						final String dictKey = convertToDictionaryKey(keyPrefix, key.toString());
						dictionary.importProperty(dictKey, properties.getProperty(key.toString()), target);
						// Keyed by the original variable name, so a name found in several target
						// files yields one orchestration entry. Its dictionary key is the same
						// either way, because it is derived only from the name.
						varsMap.put(key.toString(), dictKey);
					}
				}
			}
		}

		// Every properties-enabled task gets an entry for every imported variable, whichever
		// target it came from. The info message is added per task even when no entry was new.
		if (!varsMap.isEmpty()) {
			for (final MvTask task : this.getProject().getOrchestration().getBatchDefinition().getMvTasks().getTask()) {
				final Task taskMeta = this.getTaskMetadata(task);
				if (taskMeta != null && taskMeta.isPropertiesEnabled()) {
					for (final Map.Entry<String, String> varsEntry : varsMap.entrySet()) {
						final MvEntry mvEntry = new MvEntry();
						mvEntry.setType(type);
						mvEntry.setName(varsEntry.getKey());
						mvEntry.setValue(varsEntry.getValue());
						// Whether this skips copies on a re-run depends on how MvEntry defines
						// equality.
						if (!task.getEntry().contains(mvEntry)) {
							task.getEntry().add(mvEntry);
						}
					}
					msgs.add(new Message(Severity.INFO, "Project Migration", "INFO: Entries [" + type + "] were migrated in Task [" + task.getName()
							+ "]."));
				}
			}
		}
	}

	/**
	 * Migrates legacy Configuration Properties (i.e. "propertyFileSuffix=.props")
	 * into new RapidDeploy Configuration Properties (i.e. "propertyFilePath"
	 * pointing to a data dictionary key)
	 *
	 * @param msgs Holds all the success or error messages resulting from the
	 *             migration
	 */
	protected void migrateConfigurations(final List<Message> msgs) {
		final File projectRoot = new File(ProjectFilesHelper.getProjectRoot(this.getProject()));
		final DataDictionary dictionary = ProjectFilesHelper.getDictionary(this.getProject());

		for (final MvTask task : this.getProject().getOrchestration().getBatchDefinition().getMvTasks().getTask()) {
			final Task taskMetaData = this.getTaskMetadata(task);
			if (taskMetaData != null) {
				migrateTaskConfiguration(msgs, projectRoot, dictionary, taskMetaData, task, "configurationPropertyFileSuffix",
						"configurationPropertyFilePath", "CONFIGURATION_PROPERTY_FILE_PATH");
				migrateTaskConfiguration(msgs, projectRoot, dictionary, taskMetaData, task, "searchReplacePropertyFileSuffix",
						"searchReplacePropertyFilePath", "SEARCH_REPLACE_PROPERTY_FILE_PATH");
				migrateTaskConfiguration(msgs, projectRoot, dictionary, taskMetaData, task, "envPropertyFileSuffix", "envPropertyFilePath",
						"ENV_PROPERTY_FILE_PATH");
				migrateTaskConfiguration(msgs, projectRoot, dictionary, taskMetaData, task, "propertyFileSuffix", "propertyFilePath",
						"PROPERTY_FILE_PATH");
				migrateTaskConfiguration(msgs, projectRoot, dictionary, taskMetaData, task, "pyPropertyFileSuffix", "pyPropertyFilePath",
						"PY_PROPERTY_FILE_PATH");
				migrateTaskConfiguration(msgs, projectRoot, dictionary, taskMetaData, task, "tomcatPropertyFileSuffix", "tomcatPropertyFilePath",
						"TOMCAT_PROPERTY_FILE_PATH");
				migrateTaskConfiguration(msgs, projectRoot, dictionary, taskMetaData, task, "antScriptPropertiesFileSuffix",
						"antScriptPropertyFilePath", "ANT_SCRIPT_PROPERTY_FILE_PATH");
				migrateTaskConfiguration(msgs, projectRoot, dictionary, taskMetaData, task, "exportFileSuffix", "exportFilePath",
						"EXPORT_FILE_PATH");
				migrateTaskConfiguration(msgs, projectRoot, dictionary, taskMetaData, task, "jmsPropertyFileSuffix", "jmsPropertyFilePath",
						"JMS_PROPERTY_FILE_PATH");
				migrateTaskConfiguration(msgs, projectRoot, dictionary, taskMetaData, task, "remoteTasksFileSuffix", "remoteTasksFilePath",
						"REMOTE_TASKS_PROPERTY_FILE_PATH");
			}
		}
	}

	/**
	 * Migrates a specific configuration property of a specific task
	 *
	 * @param msgs					    Holds all the success or error messages resulting from the
	 *              				 	migration
	 * @param projectRoot			 	The path to the projects directory
	 * @param dictionary			 	The project's data dictionary
	 * @param taskMetaData			 	The task meta data for the task being migrated
	 * @param task					 	The task being migrated
	 * @param oldParamName			 	The legacy configuration being obsolete (i.e.
	 *                				 	"propertyFileSuffix")
	 * @param newParamName			 	The replacing configuration (i.e.
	 *                				 	"propertyFilePath")
	 * @param resourceDictionaryKeyName	The name of the key of the configuration to be migrated
	 */
	private void migrateTaskConfiguration(final List<Message> msgs, final File projectRoot, final DataDictionary dictionary, final Task taskMetaData,
			final MvTask task, final String oldParamName, final String newParamName, final String resourceDictionaryKeyName) {
		// The legacy parameter is renamed in place rather than replaced, keeping its position in
		// the task. If the task metadata does not declare the new name, the legacy parameter is
		// dropped with a warning. If no matching files are found, the parameter is left untouched
		// and no message is added.
		Optional<MvParam> result = null;
		// Look for the legacy parameter in the task
		result = task.getParameter().stream().filter(p -> p.getName().equals(oldParamName)).findFirst();
		if (result.isPresent()) {
			final MvParam oldParameter = result.get();
			final boolean hasParameter = taskMetaData.getParameters().getParameter().stream().anyMatch(p -> p.getName().equals(newParamName));

			if (hasParameter) {

				// Drops any existing parameter already carrying the new name, so the task ends
				// with only the renamed one.
				result = task.getParameter().stream().filter(param -> param.getName().equals(newParamName)).findFirst();
				if (result.isPresent()) {
					task.getParameter().remove(result.get());
				}
				final File[] files = FileServices.listFiles(projectRoot, "**/" + "*" + oldParameter.getValue(), null);
				if (files != null) {
					final String key = startDelimiter + resourceDictionaryKeyName + endDelimiter;
					for (final File file : files) {
						final String target = FilenameUtils.removeExtension(file.getName());
						if (dictionary.hasTarget(target)) {
							// Stores the path relative to ${ARCHIVE_ROOT}. For example,
							// /p/root/conf/prod.props becomes ${ARCHIVE_ROOT}/conf/prod.props in
							// target prod. String.replace swaps every occurrence of the root path.
							dictionary.importProperty(key, file.getAbsolutePath().replace(projectRoot.getAbsolutePath(), "${ARCHIVE_ROOT}"), target);
						}
					}

					result = task.getParameter().stream().findFirst().filter(param -> param.getName().equals(newParamName));
					oldParameter.setName(newParamName);
					// From here the parameter holds the dictionary key instead of a suffix; the
					// path itself lives in each target's dictionary entry.
					oldParameter.setValue(key);
					msgs.add(new Message(Severity.INFO, "Project Migration",
							"INFO: Parameter [" + oldParamName + "] was migrated in Task [" + task.getName() + "] to [" + newParamName + "]."));
				}
			} else {
				msgs.add(new Message(Severity.WARNING, "Project Migration",
						"WARN: Parameter [" + oldParamName + "] was removed in Task [" + task.getName() + "] due to it is deprecated."));
				task.getParameter().remove(oldParameter);
			}
		}
	}

	/**
	 * Backs up Orchestration file, saves the migrated Orchestration file, saves
	 * the Data Dictionary, and project.xml
	 *
	 * @param msgs Holds all the success or error messages resulting from the
	 *             migration
	 * @throws IOException when there is a problem reading the file
	 */
	protected void saveMigration(final List<Message> msgs) throws IOException {
		// backs up current orchestration file
		final File orchestrationFile = ProjectFilesHelper.getOrchestrationFile(this.getProject());
		// The backup is the absolute path plus ".old", e.g. deploy.xml becomes deploy.xml.old.
		// FileUtils.copyFile overwrites an earlier backup, and the copy is taken before the
		// migrated orchestration is saved over the original.
		final File oldOrchestrationFile = new File(orchestrationFile.getAbsoluteFile() + AbstractProjectMigrationHandler.OLD_SUFFIX);
		FileUtils.copyFile(orchestrationFile, oldOrchestrationFile);
		msgs.add(new Message(Severity.INFO, "Project Migration", "INFO: Old Orchestration file was backed up."));

		// save migrated orchestration file
		getProjectService().saveOrchestrationFile(this.getProject());
		msgs.add(new Message(Severity.INFO, "Project Migration", "INFO: New Orchestration file was saved."));

		// save data dictionary
		this.getProject().getDataDictionary().writeFile();
		msgs.add(new Message(Severity.INFO, "Project Migration", "INFO: New Data Dictionary file was saved."));

		// save project
		final XmlProject xmlProject = new XmlProject(this.getProject());

		// project.xml is written beside the orchestration file in the platform default charset,
		// with paths turned back into variables.
		final File projectXml = new File(orchestrationFile.getParentFile().getAbsolutePath() + File.separator + "project.xml");
		FileUtils.write(projectXml, ProjectFilesHelper.replacePathsToVariables(ObjectToXMLFileWriter.objectToXml(xmlProject, true)),
				Charset.defaultCharset());
		msgs.add(new Message(Severity.INFO, "Project Migration", "INFO: New project metadata file was saved."));
	}

	/**
	 * Creates a key in the Data Dictionary compliant format
	 *
	 * @param prefix The prefix of the key (used for categorization)
	 * @param value  The value of the key to be converted
	 * @return key in Data Dictionary compliant format
	 */
	private String convertToDictionaryKey(final String prefix, final String value) {
		// Joins every regex match with "_", so characters outside the allowed pattern act as
		// separators. For example, if the pattern matched runs of letters and digits, prefix
		// "PROP_" and "db.host-name" give start + "PROP_db_host_name" + end. A value with no
		// matches yields just start + prefix + end, so all such values share one key.
		String sep = "";
		// The configured allowed-characters property is used as a regex and compiled on every
		// call.
		final Pattern pattern = Pattern.compile(allowedPlaceholderCharacters);
		final Matcher matcher = pattern.matcher(value);

		final StringBuilder key = new StringBuilder();
		key.append(startDelimiter).append(prefix);
		while (matcher.find()) {
			key.append(sep).append(matcher.group());
			sep = "_";
		}
		key.append(endDelimiter);
		return key.toString();
	}

	/**
	 * Gets the task metadeta of a specify task
	 *
	 * @param task the task to look through the tasks metadata for and return the
	 *             task meta
	 * @return The task metadata of the specified task
	 */
	private Task getTaskMetadata(final MvTask task) {
		for (final Task taskMeta : getTasksMeta().getTask()) {
			// Matched on class name; the first registry entry with that class wins.
			if (task.getClazz().equals(taskMeta.getClassname())) {
				return taskMeta;
			}
		}
		return null;
	}

	/**
	 * Gets tasks metadata
	 *
	 * @return tasks metadata
	 */
	private Tasks getTasksMeta() {
		// If the task registry cannot be read, the error is only logged and an empty registry is
		// returned. Every task then has no metadata, so migrateOrchestration removes all of them
		// as deprecated and the later steps skip them.
		try {
			return Tasks.getTaskRegistry();
		} catch (final IOException ex) {
			log.error(ex.getMessage(), ex);
			return new Tasks();
		}
	}

	/**
	 * Gets ProjectService
	 * @return ProjectService
	 */
	protected ProjectService getProjectService() {
		// Looks up the Spring bean on every call instead of holding a reference.
		return AppContext.get().getBean("projectService", ProjectService.class);
	}
}
