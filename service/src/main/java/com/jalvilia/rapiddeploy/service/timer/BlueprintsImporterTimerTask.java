/*
 * Imports blueprint zip files from the configured blueprints directory as projects and job plans.
 * process sorts readable zips by content: a zip holding project.xml is a project blueprint, one
 * holding job-plan.xml is a job plan blueprint, and anything else is logged as unsupported. All
 * project blueprints are imported before any job plan. A job plan zip can also carry project zips
 * named after the projects it uses, which are imported after the plan. Each blueprint's SHA-1
 * checksum is compared with the one stored on an existing project or plan of the same name to
 * decide whether to skip it, replace it or refuse it.
 */
package com.jalvilia.rapiddeploy.service.timer;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.jobplan.JobPlan;
import com.jalvilia.rapiddeploy.domain.jobplan.JobPlanData;
import com.jalvilia.rapiddeploy.domain.jobplan.xml.XmlJobPlan;
import com.jalvilia.rapiddeploy.domain.log.MessageListLog;
import com.jalvilia.rapiddeploy.domain.log.RapidDeployLog;
import com.jalvilia.rapiddeploy.domain.xml.blueprint.BlueprintData;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.service.admin.ProjectService;
import com.jalvilia.rapiddeploy.service.jobplan.JobPlanService;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.utilities.compress.ZipArchiveFileHelper;
import com.jalvilia.rapiddeploy.utilities.config.GlobalConfig;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.EmptyResultDataAccessException;

@Named("blueprintsImporterTask")
public class BlueprintsImporterTimerTask extends JalviLiaTimerTask {

	private static final Log log = LogFactory.getLog(BlueprintsImporterTimerTask.class);
	
	@Inject
	private ProjectService projectService;
	
	@Inject
	private JobPlanService jobPlanService;
	@Inject
	private GlobalConfig globalConfig;
	
	/**
	 * List that logs each Message as it is added, at the level matching its severity. A severity
	 * other than INFO, WARNING, ERROR or FATAL is stored but not logged.
	 */
	public static class Messages extends ArrayList<Message> {
		private static final long serialVersionUID = -1244920346194684996L;

		@Override
		public boolean add(Message e) {
			logMessage(e);
			return super.add(e);
		}

		@Override
		public void add(int index, Message element) {
			logMessage(element);
			super.add(index, element);
		}

		@Override
		public boolean addAll(Collection<? extends Message> c) {
			// Each element is logged before the whole collection is stored.
			c.stream().forEach(e -> logMessage(e));
			return super.addAll(c);
		}
		
		@Override
		public boolean addAll(int index, Collection<? extends Message> c) {
			c.stream().forEach(e -> logMessage(e));
			return super.addAll(index, c);
		}
		
		private void logMessage(Message msg) {
    		// Each line is prefixed with "Blueprint - " and carries the message's exception, if
    		// any, as the throwable.
    		String logMsg = "Blueprint - " + msg.getDetail();
    		Throwable t = msg.getException();
    		if (msg.getSeverity().equals(Severity.INFO)) {
    			log.info(logMsg, t);
    		} else if (msg.getSeverity().equals(Severity.WARNING)) {
    			log.warn(logMsg, t);
    		} else if (msg.getSeverity().equals(Severity.ERROR)) {
    			log.error(logMsg, t);
    		} else if (msg.getSeverity().equals(Severity.FATAL)) {
    			log.fatal(logMsg, t);
    		}			
		}
	}
	

	@Override
	public void process() {
		if (log.isDebugEnabled()) {
			log.debug("process");
			log.debug("Enabled: " + StringUtils.isNotBlank(globalConfig.getBlueprintsDirectory()));
			log.debug("Blueprints Directory: " + globalConfig.getBlueprintsDirectory());
		}
		// A blank directory setting disables the importer entirely.
		if (StringUtils.isNotBlank(globalConfig.getBlueprintsDirectory())) {
			try {
				log.info("Blueprint - Importer Starts.");
				List<File> blueprintFiles = listBlueprintFiles();
				List<File> projectBlueprintFiles = new ArrayList<File>();
				List<File> jobPlanBlueprintFiles = new ArrayList<File>();
				// A zip holding both project.xml and job-plan.xml is treated as a project
				// blueprint, because the project test runs first.
				for (File blueprintFile : blueprintFiles) {
					if (isProjectFile(blueprintFile)) {
						log.info("Blueprint - Blueprint Project File [" + blueprintFile.getName() + "] was found.");
						projectBlueprintFiles.add(blueprintFile);
					} else if (isJobPlanFile(blueprintFile)) {
						log.info("Blueprint - Blueprint Job Plan File [" + blueprintFile.getName() + "] was found.");
						jobPlanBlueprintFiles.add(blueprintFile);
					} else {
						log.error("Blueprint - File [" + blueprintFile.getName() + "] format is NOT supported.");
					}
				}
				// Each import method catches its own errors, so a failing blueprint does not stop
				// the remaining ones.
				for (File projectBlueprintFile : projectBlueprintFiles) {
					importProjectBlueprint(projectBlueprintFile);
				}
				for (File jobPlanBlueprintFile : jobPlanBlueprintFiles) {
					importJobPlanBlueprint(jobPlanBlueprintFile);
				}
			} catch (Throwable e) {
				// Catches only failures outside the per-file imports, such as errors while listing
				// or classifying files; the finish line is logged either way.
				log.fatal(e.getMessage(), e);
			} finally {
				log.info("Blueprint - Importer Finishes.");					
			}
		}
	}

	private void importJobPlanBlueprint(File blueprintFile) {
		try {
			BlueprintData blueprintData = new BlueprintData();
			// The checksum covers the whole zip file, so any change anywhere in it makes the
			// blueprint count as different.
			blueprintData.setChecksum(FileServices.getSHA1CheckSum(blueprintFile.getAbsolutePath()));
			// Only the job-plan.xml entry is read here to build the plan; the rest of the zip is
			// unpacked later if the plan passes the check.
			XmlJobPlan xmlJobPlan = XMLFileToObjectReader.xmlToObject(XmlJobPlan.class,
					FileServices.streamToString(ZipArchiveFileHelper.readEntryFromZipFile(new FileInputStream(blueprintFile), "job-plan.xml")), true);
			xmlJobPlan.setBlueprintData(blueprintData);
			if (checkJobPlanBlueprint(xmlJobPlan)) {
				Messages msgs = new Messages();
				File tempFolder = null;
				try {
					// createTempFile reserves a unique name, which is then deleted and recreated
					// as a directory to serve as the unpack folder.
					tempFolder = File.createTempFile("folder", ".tmp");
					tempFolder.delete();
					tempFolder.mkdirs();
					ZipArchiveFileHelper.unZipFile(blueprintFile.getAbsolutePath(), tempFolder.getAbsolutePath());
					
					// The returned project names pick which zips to import from the unpacked
					// folder. For example, the name Web looks for Web.zip at the folder's top
					// level, and a name with no matching zip is skipped.
					Set<String> jobPlanProjectsNames = jobPlanService.importJobPlan(xmlJobPlan, msgs);
					for (String projectName : jobPlanProjectsNames) {
						File projectFile = new File(tempFolder + File.separator + projectName + ".zip");
						if (projectFile.exists()) {
							// Nested projects go through the same checksum check as top-level
							// project blueprints.
							importProjectBlueprint(projectFile);
						}
					}
				} finally {
					// Removes the unpack folder even when the import fails; deleteQuietly also
					// accepts the null left if createTempFile threw.
					FileUtils.deleteQuietly(tempFolder);
				}
			}
		} catch (Throwable e) {
			// Errors are logged per file so the remaining blueprints are still processed.
			log.error("Blueprint - " + e.getMessage(), e);
		}
	}
	
	/**
	 * Returns true when the plan may be imported. For each stored plan with the same name,
	 * blueprint data with a different checksum (compared ignoring case) causes that plan to be
	 * deleted and checking to continue. The same checksum, or a plan without blueprint data, stops
	 * the import. No stored plan, or an EmptyResultDataAccessException, allows it.
	 */
	private boolean checkJobPlanBlueprint(XmlJobPlan xmlJobPlan) {
		try {
			for(JobPlan current : jobPlanService.findAllByName(xmlJobPlan.getName())) {
				
				// The stored plan XML is parsed to read the blueprint checksum that was saved with
				// it.
				JobPlanData jobPlanData = XMLFileToObjectReader.xmlToObject(JobPlanData.class, current.getPlanData());
				if (jobPlanData != null && jobPlanData.getBlueprintData() != null) {
					if (!Strings.CI.equals(jobPlanData.getBlueprintData().getChecksum(), xmlJobPlan.getBlueprintData().getChecksum())) {
						log.info("Blueprint - Blueprint Job Plan [" + xmlJobPlan.getName() + "] outdated.");
						log.info("Blueprint - Deleting Blueprint Job Plan [" + xmlJobPlan.getName() + "].");
						jobPlanService.deletePlan(current);
						log.info("Blueprint - Blueprint Job Plan [" + xmlJobPlan.getName() + "] was removed.");
					} else {
						log.info("Blueprint - Blueprint Job Plan [" + xmlJobPlan.getName() + "] already exist. Skipping blueprint processing.");
						return false;
					}
				} else {
					log.info("Blueprint - Job Plan [" + current.getName() + "] already exist. Skipping blueprint processing.");
					return false;
				}
			}
			return true;
		} catch (EmptyResultDataAccessException e) {
			return true;
		}
	}

	/**
	 * The zip is opened twice: once to extract the project description for the checks, and once
	 * for the actual import.
	 */
	private void importProjectBlueprint(File blueprintFile) {
		try {
			String checksum = FileServices.getSHA1CheckSum(blueprintFile.getAbsolutePath());
			Project project = projectService.extractExportedProject(new FileInputStream(blueprintFile));
			
			BlueprintData blueprintData = new BlueprintData();
			blueprintData.setChecksum(checksum);
			project.setBlueprintData(blueprintData);
			if (checkProjectBlueprint(project)) {
				Messages msgs = new Messages();
				// This local log shadows the static logger only inside the if block; the catch
				// below still uses the static one. Import messages reach msgs through
				// MessageListLog, and msgs logs them.
				RapidDeployLog log = new MessageListLog("Blueprint", msgs);
				projectService.importProject(project, new FileInputStream(blueprintFile), log);
			}
		} catch (Throwable e) {
			log.error("Blueprint - " + e.getMessage(), e);
		}
	}
	
	/**
	 * Applies the same rules as checkJobPlanBlueprint to the single project with this name. A
	 * blueprint project with a different checksum is deleted and replaced. An equal checksum, or a
	 * project without blueprint data, is kept and the import is skipped. No existing project
	 * (EmptyResultDataAccessException) allows the import.
	 */
	private boolean checkProjectBlueprint(Project project) {
		try {
			Project current = projectService.loadProjectByName(project.getName(), false, true, false);
			BlueprintData blueprintData = ProjectFilesHelper.getBlueprintData(current);
			if (blueprintData != null) {
				if (!Strings.CI.equals(blueprintData.getChecksum(), project.getBlueprintData().getChecksum())) {
					log.info("Blueprint - Blueprint Project [" + project.getName() + "] outdated.");
					log.info("Blueprint - Deleting Blueprint Project [" + project.getName() + "].");
					// The root path is read before deleteProject so the project's files can still
					// be removed from disk afterwards.
					String projectPath = ProjectFilesHelper.getProjectRoot(current);
					projectService.deleteProject(current);
					FileUtils.deleteQuietly(new File(projectPath));
					log.info("Blueprint - Blueprint Project [" + project.getName() + "] was removed.");
				} else {
					log.info("Blueprint - Blueprint Project [" + project.getName() + "] already exist. Skipping blueprint processing.");
					return false;
				}
			} else {
				log.info("Blueprint - Project [" + project.getName() + "] already exist. Skipping blueprint processing.");
				return false;
			}
			return true;
		} catch (EmptyResultDataAccessException e) {
			return true;
		}
	}
	
	private List<File> listBlueprintFiles() {
		List<File> blueprintFiles = new ArrayList<File>();
		String baseDir = globalConfig.getBlueprintsDirectory();
		log.info("Blueprint - Looking for blueprints files on [" + baseDir + "] directory.");
		File baseDirFile = new File(baseDir);
		// A blank or unreadable base directory yields an empty list rather than an error.
		if (StringUtils.isNotBlank(baseDir) && baseDirFile.canRead()) {
			// Only files matching *.zip are considered, and unreadable ones are dropped below.
			File[] listResult = FileServices.listFiles(baseDirFile, "*.zip", null);
			if (listResult != null) {
				for (File blueprintFile : listResult) {
					if (blueprintFile.canRead()) {
						blueprintFiles.add(blueprintFile);
					}
				}
			}
		}
		if (CollectionUtils.isEmpty(blueprintFiles)) {
			log.info("Blueprint - No files found to be processed.");
		} else {
			log.info("Blueprint - Found [" + blueprintFiles.size() + "] files to be processed.");
		}
		return blueprintFiles;
	}
	
	/**
	 * Any failure while opening or reading the zip counts as not a project file, so a corrupt
	 * archive ends up logged as unsupported.
	 */
	private boolean isProjectFile(File blueprintFile) throws RapidDeployException {
		InputStream projectFileIS = null;
		try {
			projectFileIS = ZipArchiveFileHelper.readEntryFromZipFile(new FileInputStream(blueprintFile), "project.xml");
			return projectFileIS != null;
		} catch (Exception e) {
			return false;
		} finally {
			// closeQuietly also accepts the null stream left when the entry is missing or reading
			// failed.
			IOUtils.closeQuietly(projectFileIS);
		}
	}

	/**
	 * Performs the same check as isProjectFile, for the job-plan.xml entry.
	 */
	private boolean isJobPlanFile(File blueprintFile) throws RapidDeployException {
		InputStream jobPlanFileIS = null;
		try {
			jobPlanFileIS = ZipArchiveFileHelper.readEntryFromZipFile(new FileInputStream(blueprintFile), "job-plan.xml");
			return jobPlanFileIS != null;
		} catch (Exception e) {
			return false;
		} finally {
			IOUtils.closeQuietly(jobPlanFileIS);
		}
	}
}
