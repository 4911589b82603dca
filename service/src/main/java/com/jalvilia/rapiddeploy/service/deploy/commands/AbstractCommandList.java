/*
 * Builds the temporary files that a deployment command ships with a job. It also builds the java
 * launch prefix. populateDictionaryFile turns a batch definition into an orchestration XML file in
 * the temp directory. On the way it points the log4j path at a per-job file name, stamps the job
 * id and server URL, and writes dictionary values in place of their keys. prepareDictionaryFile
 * writes the dictionary text to its own temp file. The temp file names come from
 * DeploymentCommandHelper.getTempFileName with this instance.
 */
package com.jalvilia.rapiddeploy.service.deploy.commands;

import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.OsType;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.DeploymentPackage;
import com.jalvilia.rapiddeploy.domain.orchestration.BatchDefinition;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvBatchDefinition;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DataDictionary;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DictionaryEntry;
import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.service.deploy.DeploymentCommandHelper;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.utilities.config.GlobalConfig;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.io.sed;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;
import com.jalvilia.rapiddeploy.utilities.spring.AppContext;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;
import com.jalvilia.rapiddeploy.utilities.xml.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractCommandList {
	
	protected Log log = LogFactory.getLog(getClass());
	
	/**
	 * Read once from PropertyCache when the class loads, and shared by all subclasses.
	 */
	public static final String MAIN_CLASS = PropertyCache.getProperty("deployment.class");
	public static final String LOG4J_FILE = PropertyCache.getProperty("deployment.log4j.filename");
	public static final String LOG4J_CATEGORY = PropertyCache.getProperty("deployment.log4j.category");
	public static final String JOB_DATA_FILE_NAME = "job-data";
	/**
	 * Set once for each instance when it is built, not for each call.
	 */
	public final String DATETIME_STAMP = FileServices.createDateForFileName();
	
	private static final String TMP_EXTENSION = ".tmp";
	
	/**
	 * Windows servers get a plain space and others get " $JAVA_OPTS". For example, manageJava
	 * true, path /opt/jdk and quotes " give "/opt/jdk/bin/java" $JAVA_OPTS, quotes included. A
	 * null or false manageJava, or a blank path, gives java $JAVA_OPTS.
	 */
	protected String getJava(Server server, Boolean manageJava, String remoteJavaPath, String cmdQuotes) {
		String javaOpts = server.getProduct() != null && server.getProduct().equalsIgnoreCase(OsType.WINDOWS.toString()) ? " " : " $JAVA_OPTS";
		if (BooleanUtils.isTrue(manageJava) && StringUtils.isNotBlank(remoteJavaPath))
			return cmdQuotes + remoteJavaPath + "/bin/java" + cmdQuotes + javaOpts;
		else
			return "java" + javaOpts;
	}

	protected File populateDictionaryFile(Project project, Server server, Environment environment, String applicationName, 
			DeploymentPackage deploymentPackage, BatchDefinition batchDefinition, DataDictionary dataDictionary, Integer jobId) throws CommandExecutionException {
		
		if (log.isDebugEnabled()) log.debug("populateDictionaryFile");

		try {
			// Serialize the plan into a byte stream
			ByteArrayOutputStream os  = new ByteArrayOutputStream();
			// The target name is used both to resolve each entry's value and to register masked
			// values, so it must match the dictionary's target form.
			String target = ProjectFilesHelper.constructTargetName(server.getDisplayname(), environment.getName(), applicationName);
			File orchestrationFileSrc = ProjectFilesHelper.getOrchestrationFile(project);
			String orchestrationXml = "";
			// Temporary orchestration file is generated into the tmp directory.
			File orchestrationFileTmp = new File(OsUtils.getTmpDir() + File.separatorChar + 
					DeploymentCommandHelper.getTempFileName(orchestrationFileSrc.getName(), this) + TMP_EXTENSION);
			batchDefinition.generateXml(os);
			try {
				// The bytes are decoded with the platform default charset before XMLUtils.convert.
				orchestrationXml = XMLUtils.convert(new String(os.toByteArray()));
				
				// Any failure in the rewrite steps is caught here. The file is then written from
				// orchestrationXml as it stands at that point, and the rest of the replacement is
				// left to the target environment.
				try {
					// Replace the log4j tag and log file path so it uses the temporary file defined for the job.
					orchestrationXml = Strings.CS.replace(orchestrationXml, 
							"<log4j category=\"" + LOG4J_CATEGORY + "\">./" + LOG4J_FILE + "</log4j>",
							"<log4j category=\"" + LOG4J_CATEGORY + "\">./" + DeploymentCommandHelper.getTempFileName(LOG4J_FILE, this) + "</log4j>");

					// The plan is unmarshalled so that job id and server URL can be set as fields,
					// then marshalled back into orchestrationXml.
					MvBatchDefinition orchestration = XMLFileToObjectReader.xmlToObject(MvBatchDefinition.class, orchestrationXml, true);	

					// Set job id and server URL in orchestration plan file
					orchestration.getMvParameters().setJobId(jobId);
					orchestration.getMvParameters().setServerUrl(this.getGlobalConfig().getEmailRapidDeployUrl());

					orchestrationXml = ObjectToXMLFileWriter.objectToXml(orchestration, true);
					// Write the orchestration tmp file.
					FileServices.createFile(orchestrationFileTmp, orchestrationXml);
							
					// Replace dictionary values in the orchestration tmp file.
					if (dataDictionary != null) {
						// Runs once per call, before the substitution loop, with the same target
						// name that entries are resolved against.
						dataDictionary.registerMaskedValues(target);
			
						for (DictionaryEntry entry : dataDictionary.getEntries()) {
							// Environment variables in the populated value are expanded first;
							// entries whose result is blank are skipped, so their keys stay in the
							// file.
							String value = OsUtils.replaceEnvironmentVariables(entry.getPopulatedValue(target), false);
							if (StringUtils.isNotBlank(value)) {
								// Replace the value in the orchestration tmp file.
								if (orchestrationFileTmp.isFile()) {
									String key = entry.getKey();
									sed.replaceAllNoRegEx(orchestrationFileTmp, orchestrationFileTmp, key, value, DictionaryEntry.toSafeLog(entry, value, target));
								}
							}
						}
					}

				} catch (Exception e) {	
					log.warn("Could not replace parameters in the orchestration file prior to deployment. Replacement will be done in the target environemnt.");
					if (log.isDebugEnabled()) log.debug(e.getMessage(), e);
					FileServices.createFile(orchestrationFileTmp, orchestrationXml);
				}				
				return orchestrationFileTmp;
			} finally {
				IOUtils.closeQuietly(os);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new CommandExecutionException(e.getMessage(), e);
		}			
			
	}
	
	/**
	 * The temp file name comes from the project's dictionary file name plus .tmp. Its content is
	 * dataDictionary.toString(), so a null dictionary ends in CommandExecutionException.
	 */
	protected File prepareDictionaryFile(Project project, DataDictionary dataDictionary, File jobLogFile) throws CommandExecutionException {		
		try {			

			File dictionaryFileSrc = ProjectFilesHelper.getDictionaryFile(project);
			File tempDictionaryFile = new File(OsUtils.getTmpDir() + File.separatorChar + 
										DeploymentCommandHelper.getTempFileName(dictionaryFileSrc.getName(), this) + TMP_EXTENSION);
			FileServices.createFile(tempDictionaryFile, dataDictionary.toString());
			
			return tempDictionaryFile;
			
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new CommandExecutionException(e.getMessage(), e);
		}

	}
	
	/**
	 * Looks up the Spring bean globalConfig on every call.
	 */
	private GlobalConfig getGlobalConfig() {
		return AppContext.get().getBean("globalConfig", GlobalConfig.class);
	} 	
}
