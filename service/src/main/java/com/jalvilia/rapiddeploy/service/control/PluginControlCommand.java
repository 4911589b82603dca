/*
 * Installs one plugin registry entry in two phases. Public operations such as download and upload
 * only record a task name and create a job log file. The real work starts when begin launches an
 * execution thread that invokes each recorded name by reflection. On that second call, makeRequest
 * resolves the artifact through Maven when downloading, then copies or expands it into the
 * library, plugin, web-app or MV_HOME directories, runs any bundled scripts and finishes with the
 * JMX post-install steps, advancing the shared ProgressMonitor along the way. A monitor thread,
 * running the same run method, drains log4j output captured from both threads into the job log
 * file and rebroadcasts it to subscribers until keepRunning turns false, then restores the logger
 * settings.
 */
package com.jalvilia.rapiddeploy.service.control;

import com.jalvilia.rapiddeploy.domain.common.PluginRegistry;
import com.jalvilia.rapiddeploy.domain.control.OperationType;
import com.jalvilia.rapiddeploy.domain.deploy.ArchiveType;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.domain.job.PluginJobRequest;
import com.jalvilia.rapiddeploy.domain.plugin.RapidDeployPlugin;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.task.Tasks;
import com.jalvilia.rapiddeploy.exceptions.CommandInvocationException;
import com.jalvilia.rapiddeploy.exceptions.CommandTerminationException;
import com.jalvilia.rapiddeploy.exceptions.ProgressLockedException;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.service.deploy.subjects.SubjectDeploymentLifeCycle;
import com.jalvilia.rapiddeploy.service.job.JobCommand;
import com.jalvilia.rapiddeploy.service.job.impl.PluginJobHandler;
import com.jalvilia.rapiddeploy.service.plugin.PluginServiceHelper;
import com.jalvilia.rapiddeploy.utilities.bean.ExceptionHelper;
import com.jalvilia.rapiddeploy.utilities.config.GlobalConfig;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;
import com.jalvilia.rapiddeploy.utilities.crypto.EncryptionUtils;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.io.RapidDeployFileServices;
import com.jalvilia.rapiddeploy.utilities.lang.ClasspathUtils;
import com.jalvilia.rapiddeploy.utilities.lang.StackTraceInfo;
import com.jalvilia.rapiddeploy.utilities.lang.StringUtils;
import com.jalvilia.rapiddeploy.utilities.maven.MavenUtils;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;
import com.jalvilia.rapiddeploy.utilities.progress.ProgressMonitor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Appender;
import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

/**
 * One instance serves as the Runnable for both of its threads and also registers itself as a
 * lifecycle subscriber, so the whole state of a job lives in fields shared by those threads.
 */
public class PluginControlCommand implements Runnable, JobCommand, SubjectDeploymentLifeCycle {
  public static final String LIBRARY_DIRECTORY = RapidDeployFileServices.LIB_DIR_PROP;
  public static final String PLUGIN_DIRECTORY = FilenameUtils.separatorsToSystem(RapidDeployFileServices.PLUGIN_DIR_PROP);
  /**
   * Appended to MV_HOME to form the Tomcat webapps directory that war and ear targets go into.
   */
  public static final String TOMCAT_MV_WEBAPPS_DIRECTORY = "/web-apps/tomcat/webapps";
  public static final String JMX_PORT = PropertyCache.getProperty("rapiddeploy.jmx.port");
  public static final String RAPIDDEPLOY_UPDATE_SITE = PropertyCache.getProperty("rapiddeploy.update.site");
  public static final String RAPIDDEPLOY_UPDATE_SITE_USERNAME = PropertyCache.getProperty("rapiddeploy.update.site.username");
  /**
   * Read once at class load and held encrypted; makeRequest decrypts it with EncryptionUtils just
   * before handing it to Maven.
   */
  public static final String RAPIDDEPLOY_UPDATE_SITE_PASSWORD = PropertyCache.getProperty("rapiddeploy.update.site.password");

  /**
   * makeRequest switches on this to decide whether the artifact is resolved through Maven
   * (download) or taken as already in place (upload).
   */
  private OperationType operationType; /** PRIVATE FIELDS **/
  private static final Log log = LogFactory.getLog(PluginControlCommand.class);
  private final PluginRegistry registry;
  private final UserDetail user;
  private final String currentHostname;
  private final PluginJobRequest jobRequest;
  /**
   * Parsed while the instance is built, so a missing or non-numeric property makes Integer.valueOf
   * throw NumberFormatException out of the constructor.
   */
  private final Integer threadTimeout = Integer.valueOf(PropertyCache.getProperty("control.command.timeout.in.milliseconds"));
  /**
   * Both threads run this same object; run tells them apart by comparing Thread.currentThread with
   * monitorThread.
   */
  private Thread executionThread, monitorThread;
  /**
   * Created on the first begin and used only to schedule the TimeOutTask.
   */
  private Timer timer = null;
  /**
   * Loop condition of the monitor thread; it is cleared when run finishes, on cancel and on
   * timeout.
   */
  private boolean keepRunning = true;
  /**
   * Names recorded during the queuing phase, in call order and without duplicates; run invokes
   * them in this order.
   */
  private final List<String> taskList = new ArrayList<String>();
  /**
   * False while operations are being queued and true from begin onward, which is what makes
   * makeRequest do the work instead of only recording itself.
   */
  private boolean runNow = false;
  /**
   * makeRequest advances it in steps of 5, 30, 35 and 15 (85 in all), run marks it completed on
   * success, and cancel locks it.
   */
  private final ProgressMonitor progressMonitor = new ProgressMonitor();
  /**
   * Job log file, created by the first addTask and returned by logFile; it stays null until
   * something is queued.
   */
  private File fileToWriteTo;
  /**
   * Receives fileChanged and executionFinished events; createLogFile adds this instance itself.
   */
  private final List<SubjectDeploymentLifeCycle> subscribers = new ArrayList<SubjectDeploymentLifeCycle>();
  /**
   * In-memory sink of the job appender; each monitor pass copies it and then resets it.
   */
  private ByteArrayOutputStream outputOutStream;
  private PrintStream printOutStream;
  /**
   * Together with the three fields below, this is saved so that releaseLoggingResources can detach
   * the appender and restore the com.jalvilia logger's level and additivity.
   */
  private Appender appender = null;
  private Category jalviliaLogger = null;
  private Level previousLevel = null;
  private boolean previousAdditivity = true;
  /**
   * Captured in begin and compared by ThreadFilter, so only lines logged by this job's two threads
   * reach the buffer.
   */
  private String threadName;
  private Long threadId;
  private String monitorThreadName;
  private Long monitorThreadId;
  private boolean isMonitor = false;
  /**
   * Supplies the proxy host, port, user and password used for Maven resolution.
   */
  private GlobalConfig globalConfig = new GlobalConfig();

  /**
   * Provide all that is necessary for an plugin install.
   * @param job defines all the plugin and user specs.
   * @throws CommandInvocationException
   */
  public PluginControlCommand(final PluginJobHandler job) throws CommandInvocationException {
    // Request, user and registry all come from the handler, and this command keeps them for its
    // lifetime.
    this.jobRequest = job.getJobRequest();
    this.user = job.getUser();
    this.registry = job.getPluginRegistry();
    try {
      // Resolved once here so the JMX step can pass it on; a lookup failure becomes a
      // CommandInvocationException and no command is built.
      currentHostname = OsUtils.getHostname();
    } catch (final UnknownHostException e) {
      throw new CommandInvocationException(e.getMessage(), e);
    }
  }

  /** Plugin Install Methods **/

  /**
   * Download an RapidDeploy plugin.
   * So as to defer processing, these methods will queue up until execution.
   */
  public void download() {
    // Before begin this only queues a task name through makeRequest; the download itself happens
    // later on the execution thread.
    this.operationType = OperationType.download;
    makeRequest();
  }

  /**
   * Install a plugin without resolving it first; queued like download.
   */
  public void upload() {
    // Upload skips Maven, so performInstallOperations uses registry.getFileName if set, or else
    // the last segment of the registry URL as the source file.
    this.operationType = OperationType.upload;
    makeRequest();
  }

  /**
   * Runs twice per operation. First, before begin, it only records a task name. Then, on the
   * execution thread after runNow is set, it resolves and installs. Each stage below wraps any
   * failure in a RapidDeployException, so a failure skips the later stages and run reports the job
   * as FAILED.
   */
  public void makeRequest() {
    //let the queue fill up first.
    if (!isRunNow()) {
      // addTask also creates the job log file on its first call, and a name already queued is
      // ignored, so repeating an operation queues it only once.
      addTask(getCurrentMethodName());
      if (log.isDebugEnabled()) {
        log.debug("Deferring run for method:" + getCurrentMethodName());
      }
      return;
    }

    if (log.isDebugEnabled()) {
      log.debug("makeRequest");
    }

    progressMonitor.increase(5f);
    //Don't resolve if this operation is only to copy the file.
    switch (operationType) {
      case download:
        try {
          // Resolves into the system temp directory against the registry URL; the returned local
          // path is stored on the registry, so that the install step copies that file rather than
          // one named after the URL.
          MavenUtils mavenUtils = new MavenUtils(OsUtils.getTmpDir(), registry.getUrl());
          //decode the password and set the user and pwd
          String sitePassword;
          sitePassword = EncryptionUtils.decryptValue(RAPIDDEPLOY_UPDATE_SITE_PASSWORD);
          mavenUtils.setRemoteRepositoryAuthentication(RAPIDDEPLOY_UPDATE_SITE_USERNAME, sitePassword);
          //Proxy setup
          mavenUtils.setProxy(globalConfig.getProxyHost(), globalConfig.getProxyPort(), globalConfig.getProxyUser(), globalConfig.getProxyPassword());

          String filePath = mavenUtils.resolve(registry.getDescription(), registry.getVersionAsString());
          registry.setFileName(filePath);
        } catch (Exception e) {
          log.error("Install failed for " + registry.getName(), e);
          log.error(e.getMessage(), e);
          throw new RapidDeployException("Could not perform all download operations. Error: " + e.getMessage(), e);
        }
        break;
      // Upload expects the file to be present already and goes straight to installation.
      case upload:
        break;
    }

    progressMonitor.increase(30f);
    //perform the installation for the plugin
    try {
      // Each stage below runs only if the previous one returned normally.
      performInstallOperations(registry);
    } catch (Exception e) {
      log.error("Install failed for " + registry.getName(), e);
      log.error(e.getMessage(), e);
      throw new RapidDeployException("Could not perform all install operations. Error: " + e.getMessage(), e);
    }
    progressMonitor.increase(35f);
    //perform the post-installation scripts
    try {
      performPostInstallScriptOperations(registry);
    } catch (Exception e) {
      log.error("Install failed for " + registry.getName(), e);
      log.error(e.getMessage(), e);
      throw new RapidDeployException("Could not perform all script operations. Error: " + e.getMessage(), e);
    }
    progressMonitor.increase(15f);
    //perform the post-installation jmx scripts
    try {
      performPostInstallJmxOperations(registry);
    } catch (Exception e) {
      log.error("Install failed for " + registry.getName(), e);
      log.error(e.getMessage(), e);
      throw new RapidDeployException("Could not perform all jmx operations. Error: " + e.getMessage(), e);
    }
  }

  /**
   * Put the resolved plugin where it needs to be.
   * @param registry
   */
  private void performInstallOperations(final PluginRegistry registry) throws Exception {
    if (log.isDebugEnabled()) {
      log.debug("performInstallOperations");
    }

    //we have the file
    //this will be a move or copy if unzip
    int i = registry.getUrl().lastIndexOf("/");
    // The default name is the text after the last slash, e.g. repo/x/plugin.zip gives plugin.zip;
    // with no slash, lastIndexOf returns -1 and substring(0) keeps the whole URL.
    String fileName = registry.getUrl().substring(i + 1);
    //prefer the resolved file name when there is one
    if (registry.getFileName() != null) {
      fileName = registry.getFileName();
    }
    // A relative name, such as the URL segment, is resolved against the process working directory.
    File source = new File(fileName);
    source.setReadable(true);
    String fileExtension = FilenameUtils.getExtension(fileName);
    File newFile = null;
    // Every copy target below uses this normalized name, built by the two StringUtils helpers,
    // rather than the raw source name.
    String targetFileName = StringUtils.removeSnapshotIdentifier(source.getName());
    targetFileName = StringUtils.removeNumericDotsAndLeadingHyphen(targetFileName);

    if (log.isDebugEnabled()) {
      log.debug("Extension: " + fileExtension);
    }

    //Copy to proper lib directory if not a plugin
    if (registry.isCopy()) {
      if (fileExtension.equalsIgnoreCase(ArchiveType.jar.toString())) {
        if (log.isDebugEnabled()) {
          log.debug("Library file copy: " + source.getAbsolutePath() + " to: " + LIBRARY_DIRECTORY);
        }
        newFile = new File(LIBRARY_DIRECTORY + File.separatorChar + targetFileName);
      }

      //Copy to proper plugin directory

      if (fileExtension.equalsIgnoreCase(ArchiveType.zip.toString())) {
        if (log.isDebugEnabled()) {
          log.debug("Plugin file copy: " + source.getAbsolutePath() + " to: " + PLUGIN_DIRECTORY);
        }
        newFile = new File(PLUGIN_DIRECTORY + File.separatorChar + targetFileName);
      }

      //backup before writing over
      if (newFile != null) {
        if (newFile.exists()) {
          FileServices.backup(newFile);
        }
      }
    }

    //Copy to proper plugin in all plugin components. In this case, the plugin contains Tasks which will run inside the server.
    if (registry.isPlugin()) {
      List<String> dirs = new ArrayList<String>();
      if (fileExtension.equalsIgnoreCase(ArchiveType.jar.toString())) {
        dirs.addAll(RapidDeployFileServices.getLibDirs());
      }
      if (fileExtension.equalsIgnoreCase(ArchiveType.zip.toString())) {
        dirs.addAll(RapidDeployFileServices.getPluginDirs());
      }
      for (String dir : dirs) {
        if (log.isDebugEnabled()) {
          log.debug("Plugin (containing tasks) file copy: " + source.getAbsolutePath() + " to: " + dir);
        }
        newFile = new File(dir + File.separatorChar + targetFileName);
        //backup before writing over
        if (newFile.exists()) {
          FileServices.backup(newFile);
        }
        FileServices.copy(source, newFile);
      }
    }

    //Copy to the web-apps dir
    if (registry.isWar()) {
      if (fileExtension.equalsIgnoreCase(ArchiveType.ear.toString()) || fileExtension.equalsIgnoreCase(ArchiveType.war.toString())) {
        newFile = getWebAppInstallDir(source, targetFileName, registry.getWebAppDir());
        if (log.isDebugEnabled()) {
          log.debug("War file copy: " + source.getAbsolutePath() + " to: " + newFile.getAbsolutePath());
        }
      }
    }

    //iFix into the web-apps dir
    if (registry.isIFix()) {
      handleIFix(source);
    }

    // Copies to newFile as last assigned by the branches above, then installs the plugin from that
    // copy.
    if (registry.isCopy() || registry.isPlugin()) {
      FileServices.copy(source, newFile);
      //install the plugin
      RapidDeployPlugin plugin = new RapidDeployPlugin(newFile);
      PluginServiceHelper.installPlugin(plugin);

      //add the plugin jar and its ext libs to the classpath
      File pluginJarFile = plugin.getPluginJarFile();
      // The plugin jar is added to this class's class loader. Its ext lib jars are added only when
      // the plugin jar itself was newly added, and each one is skipped if the loader already has
      // it.
      if (RapidDeployFileServices.isPluginJarFile(pluginJarFile)) {
        ClassLoader classloader = PluginControlCommand.class.getClassLoader();
        log.debug("Adding File [" + pluginJarFile.getAbsolutePath() + "] to classpath.");
        if (!ClasspathUtils.isAlreadyAdded(pluginJarFile, classloader)) {
          ClasspathUtils.addFile(pluginJarFile, classloader);
          log.debug("File [" + pluginJarFile.getAbsolutePath() + "] was added to classpath.");
          for (File extJarFile : plugin.getExtLibJarFiles()) {
            log.debug("Adding File [" + extJarFile.getAbsolutePath() + "] to classpath.");
            if (!ClasspathUtils.isAlreadyAdded(extJarFile, classloader)) {
              ClasspathUtils.addFile(extJarFile, classloader);
              log.debug("File [" + extJarFile.getAbsolutePath() + "] was added to classpath.");
            } else {
              log.debug("File [" + extJarFile.getAbsolutePath() + "] already added to classpath.");
            }
          }
        } else {
          log.debug("File [" + pluginJarFile.getAbsolutePath() + "] already added to classpath.");
        }
      }
      // A task jar triggers a rebuild of the task registry after its classes have been put on the
      // classpath.
      if (RapidDeployFileServices.isTaskJarFile(pluginJarFile)) {
        Tasks.reloadTaskRegistry();
      }
    }

    //unzip into the MV_HOME dir (root)
    if (registry.isUnzip()) {
      if (log.isDebugEnabled()) {
        log.debug("Unzip: " + source.getAbsolutePath() + " to: " + OsUtils.getMvHome());
      }
      if (OsUtils.getMvHome() == null) {
        throw new Exception("System property MV_HOME is not set. Please manually install the plugin package which is in the system temporary directory: "
                + FilenameUtils.separatorsToUnix(source.getAbsolutePath()) + ".  " + "Please use \"-DMV_HOME=<directory_to_mv_home>\" on the command line when starting the RapidDeploy server.");
      }
      FileServices.expandFile(source, new File(FilenameUtils.separatorsToUnix(OsUtils.getMvHome())));
    }
  }

  /**
   * Expands only into an existing, writable directory. A null directory, or a path containing
   * eclipse, just logs, and every other case does nothing.
   */
  private void handleIFix(final File source) {
    if (registry.getWebAppDir() == null) {
      log.info("Cannot iFix a null Web Application (Perhaps because it is not expanded)");
      return;
    }
    File newFile = new File(registry.getWebAppDir());
    if (registry.getWebAppDir().toLowerCase().contains("eclipse")) {
      log.info("Cannot iFix to an eclipse Web Application");
      log.info("Would have run expansion of: " + source.getAbsolutePath() + " to: " + newFile.getAbsolutePath());
    } else {
      log.info("Expand: " + source.getAbsolutePath() + " to: " + newFile.getAbsolutePath());
      if (newFile.exists()) {
        if (newFile.isDirectory()) {
          if (newFile.canWrite()) {
            FileServices.expandFile(source, newFile);
          }
        }
      }
    }
  }

  //If the file is an war/ear and install then get the correct web-apps dir. This is is the web-apps dir of the plugin, if you are running inside an IDE.
  //It is the web-apps dir of MV.
  private File getWebAppInstallDir(final File source, final String fileName, final String webAppDir) throws Exception {
    // Chooses the war target in one of three cases. A readable, writable web-app directory whose
    // path does not contain eclipse gives a sibling war named after it, e.g.
    // /srv/tomcat/webapps/rd gives /srv/tomcat/webapps/rd.war. An eclipse directory maps to
    // MV_HOME plus /web-apps/tomcat/webapps plus that same name and .war. With no web-app
    // directory, the given file name goes under MV_HOME's webapps, and without MV_HOME the method
    // throws.
    File newFile;
    File wad = webAppDir != null ? new File(webAppDir) : null;
    //If we are running inside an IDE (or deployed in tomcat, a proper web-apps directory)
    if (webAppDir != null) {
      if (webAppDir.toLowerCase().contains("eclipse")) {
        if (log.isDebugEnabled()) {
          log.debug("Running inside eclipse.");
        }
      }
    }

    if (webAppDir != null) {
      // Read and write access are both checked before any target is returned; failing either check
      // throws.
      if (!wad.canRead()) {
        throw new Exception("The Web Application Install directory : " + webAppDir + " cannot be read.");
      }
    }
    if (webAppDir != null) {
      if (!wad.canWrite()) {
        throw new Exception("The Web Application Install directory : " + webAppDir + " cannot be written.");
      }
    }
    if (webAppDir != null) {
      if (!webAppDir.toLowerCase().contains("eclipse")) {
        // registry.getWebAppDir is the same value the caller passed as webAppDir, so the name is
        // the last path element of that directory.
        String installedWebAppName = new File(registry.getWebAppDir()).getName();
        newFile = new File(wad.getParentFile().getAbsolutePath() + OsUtils.getFileSep() + installedWebAppName + ".war");
        return newFile;
      } else {
        String installedWebAppName = new File(registry.getWebAppDir()).getName();
        newFile = new File(FilenameUtils.separatorsToUnix(OsUtils.getMvHome() + TOMCAT_MV_WEBAPPS_DIRECTORY
                + OsUtils.getFileSep() + installedWebAppName + ".war"));
        return newFile;
      }
    }
    //if we are still here, then we are dealing with a v1.x MV. Add the uber_jar to war/web-apps
    if (OsUtils.getMvHome() != null) {
      newFile = new File(FilenameUtils.separatorsToUnix(OsUtils.getMvHome() + TOMCAT_MV_WEBAPPS_DIRECTORY + File.separatorChar + fileName));
      return newFile;
    }
    throw new Exception("System property MV_HOME is not set. Please manually install the plugin package which is in the system temporary directory: "
            + FilenameUtils.separatorsToUnix(source.getAbsolutePath()) + ".  "
            + "Please use \"-DMV_HOME=<directory_to_mv_home>\" on the command line when starting the RapidDeploy server.");
  }

  /**
   * Execute any ref'd JMX plugin that implements the required interface.
   */
  private void performPostInstallJmxOperations(final PluginRegistry registry) throws Exception {
    // Delegates to PluginJmxHelper with the user and the hostname captured in the constructor.
    PluginJmxHelper helper = new PluginJmxHelper();
    helper.performPostInstallJmxOperations(registry, this.user, this.currentHostname);
  }

  /**
   * Execute any plugin remote scripts found in the jar file.
   */
  private void performPostInstallScriptOperations(final PluginRegistry registry) throws Exception {
    if (log.isDebugEnabled()) {
      log.debug("performPostInstallScriptOperations");
    }

    // Nothing runs unless the registry asks for scripts and MV_HOME is set; with MV_HOME unset,
    // the method returns without error.
    if (!registry.isScripts()) {
      return;
    }

    File pluginDirectoryNoVersionFile = null;
    File[] runnableFiles = null;

    //handle post processing: run shell scripts the reside in the plugin dir
    if (OsUtils.getMvHome() != null) {
      //Get the proper directory at runtime. Use property to find plugin name and MV_HOME to find plugin dir.
      pluginDirectoryNoVersionFile = new File(registry.getPluginsDirNoVersion());

      // A missing plugin directory is an error here, so makeRequest reports the script stage as
      // failed.
      if (!pluginDirectoryNoVersionFile.exists()) {
        String err = "No plugin directory at: " + pluginDirectoryNoVersionFile.getAbsolutePath() + ". No post processing was possible.";
        log.warn(err);
        throw new Exception(err);
      }
      if (log.isDebugEnabled()) {
        log.debug("Processing files under: " + pluginDirectoryNoVersionFile.getAbsolutePath());
      }
      //For a newer plugin only run the scripts of its own version
      if (registry.isNewer()) {
        runnableFiles = FileServices.listFiles(pluginDirectoryNoVersionFile, registry.getVersion() + "/*." + OsUtils.getScriptExtension(), "");
      } else {
        runnableFiles = FileServices.listFiles(pluginDirectoryNoVersionFile, "**/*." + OsUtils.getScriptExtension(), "");
      }
      Map<String, String> environmentVariables = null;

      environmentVariables = new HashMap<String, String>();
      // Each script sees MV_HOME as an environment variable, and MV_HOME is also passed as the
      // runner's last argument.
      environmentVariables.put("MV_HOME", OsUtils.getMvHome());

      for (File runnableFile : runnableFiles) {
        log.info("Processing file: " + runnableFile.getAbsolutePath());
        // Scripts run one after another in the order listFiles returns; an exception from any of
        // them stops the rest and fails the stage.
        String output = LocalScriptRunner.getInstance(log).run(runnableFile.getAbsolutePath(), true, environmentVariables, OsUtils.getMvHome());
        log.info("Command output>>");
        log.info(output);
        log.info("<<" + runnableFile.getAbsolutePath());
      }
    }
  }

  /**
   * Get the current method that is being invoked.
   * @return
   */
  private String getCurrentMethodName() {
    // Asks StackTraceInfo for a name at depth 1. run later matches that name against this class's
    // declared methods and invokes it with no arguments, so it has to name a no-argument method.
    return StackTraceInfo.getCurrentMethodName(1);
  }

  private boolean isRunNow() {
    return runNow;
  }

  private void setRunNow(final boolean runNow) {
    this.runNow = runNow;
  }

  private Integer getThreadTimeout() {
    return threadTimeout;
  }

  private void addTask(final String task) {
    createLogFile();
    if (!taskList.contains(task)) {
      taskList.add(task);
    }
  }

  /**
   * Does its work only once per instance. It writes a header with the start time and class name,
   * registers this object as a subscriber, and turns any file error into a RapidDeployException
   * carrying the file path.
   */
  private void createLogFile() {
    if (fileToWriteTo != null) {
      return;
    }
    fileToWriteTo = new File(createLogFileName());
    StringBuffer buffer = new StringBuffer();
    subscribers.add(this);
    buffer.append("Initiating Control Operation: ").append(Calendar.getInstance().getTime());
    buffer.append("\n\n------------------------------------\n");
    buffer.append("Type: ").append(this.getClass().getSimpleName()).append("\n");
    buffer.append("------------------------------------\n");

    try {
      FileUtils.touch(fileToWriteTo);
      FileServices.addContents(fileToWriteTo, buffer.toString());
    } catch (final FileNotFoundException e) {
      log.error("Could not find log file: " + fileToWriteTo.getAbsolutePath());
      log.error(e.getMessage(), e);
      throw new RapidDeployException(fileToWriteTo.getAbsolutePath());
    } catch (final IOException e) {
      log.error("Could not create log file: " + fileToWriteTo.getAbsolutePath());
      log.error(e.getMessage(), e);
      throw new RapidDeployException(fileToWriteTo.getAbsolutePath());
    } catch (Exception e) {
      throw new RapidDeployException(fileToWriteTo.getAbsolutePath());
    }
  }

  /**
   * The directory comes from event.log.location, and FileServices builds the file name from it and
   * the class's simple name.
   */
  private String createLogFileName() {
    return FileServices.createLogFileName(PropertyCache.getProperty("event.log.location"),
            this.getClass().getSimpleName());
  }

  /** Command Methods (JobCommand interface methods) **/
  @Override
  public void fileChanged(final String changes) {
  }

  /**
   * These lifecycle callbacks are empty, so the self-registration done in createLogFile has no
   * effect when events are broadcast.
   */
  @Override
  public void fileOpened() {
  }

  @Override
  public void fileDeleted() {
  }

  @Override
  public void readerClosed() {
  }

  @Override
  public void executionFinished(final JobStatus status) {
  }

  /**
   * Order matters here. runNow is set before the threads start so the reflective calls do the real
   * work. Thread names are captured before setupLoggingResources so ThreadFilter can match them.
   * The appender is attached before the execution thread logs anything.
   */
  @Override
  public void begin() {
    //activate the executionThread

    setRunNow(true);
    log.debug("Begin thread execution.");
    // Both threads use this object as their Runnable; run branches on which one is current.
    executionThread = new Thread(this, "PluginInstaller-Execution-JOBID_" + jobRequest.getId());
    monitorThread = new Thread(this, "PluginInstaller--Monitor-JOBID_" + jobRequest.getId());

    //get thread info
    threadName = executionThread.getName();
    threadId = executionThread.getId();

    monitorThreadName = monitorThread.getName();
    monitorThreadId = monitorThread.getId();

    //start a timer to check the thread's execution status with the configured timeout.
    if (timer == null) {
      // Daemon timer, so a pending timeout does not keep the JVM alive.
      timer = new Timer(true);
    }
    //TimerTask interrupts the thread if it is still alive after the timeout

    timer.schedule(new TimeOutTask(executionThread), getThreadTimeout().intValue());
    setupLoggingResources();
    executionThread.start();
    // The monitor loops until keepRunning is false, so starting it after this pause only delays
    // the draining; it loses nothing buffered meanwhile.
    try {
      //give the thread some time to start up
      Thread.sleep(100);
    } catch (InterruptedException e) {
      log.error(e.getMessage(), e);
    }

    isMonitor = true;
    monitorThread.start();

  }

  @Override
  public void resume() {
  }

  /**
   * Clears keepRunning so the monitor leaves its loop, and locks the progress monitor, which run
   * treats as a user cancellation when the task fails with ProgressLockedException. It then
   * interrupts the execution thread and waits at most 6000 ms for it.
   */
  @Override
  public void cancel() {
    log.debug("Stopping thread");
    //make the thread stop running done
    setKeepRunning(false);
    //Ensure the thread cannot continue
    progressMonitor.lock();

    //executionThread might be null if we have not started a job quite yet
    if (executionThread != null) {
      log.debug("Waiting for thread to stop.");
      executionThread.interrupt();
      //6 seconds max
      try {
        executionThread.join(6000);
      } catch (InterruptedException e) {
        log.warn(e.getMessage());
      }
    }

    if (monitorThread != null) {
      log.debug("Waiting for monitor to stop.");
      executionThread.interrupt();
      //6 seconds max
      try {
        executionThread.join(6000);
      } catch (InterruptedException e) {
        log.warn(e.getMessage());
      }
    }

    log.debug("Stopped thread");
  }

  @Override
  public File logFile() {
    return fileToWriteTo;
  }

  /**
   * Null and duplicates are ignored; events reach subscribers in the order they were added, and
   * this instance is added by the first queued task.
   */
  @Override
  public void addSubscriber(final SubjectDeploymentLifeCycle subscriber) {
    if (subscriber == null) {
      return;
    }
    if (!subscribers.contains(subscriber)) {
      subscribers.add(subscriber);
    }
  }

  /**
   * Null is ignored, and removing a subscriber that is not registered has no effect.
   */
  @Override
  public void removeSubscriber(final SubjectDeploymentLifeCycle subscriber) {
    if (subscriber == null) {
      return;
    }
    if (subscribers.contains(subscriber)) {
      subscribers.remove(subscriber);
    }
  }

  @Override
  public ProgressMonitor progressMonitor() {
    return progressMonitor;
  }

  /**
   * Attaches a WriterAppender that writes into the in-memory buffer to the com.jalvilia logger,
   * raises that logger to DEBUG and turns off additivity, after saving the old level and
   * additivity. Failures are only logged; a buffer or print stream left null makes monitor skip
   * its loop entirely.
   */
  public void setupLoggingResources() {
    try {
      //Register an appender with a filter that lets only the execution and monitor threads report here.
      outputOutStream = new ByteArrayOutputStream();
      // Each captured line carries the date, thread name, level, category and message.
      appender = new WriterAppender(new PatternLayout("%d [%t] %-5p %c - %m%n"), outputOutStream);
      ThreadFilter filter = new ThreadFilter();
      appender.addFilter(filter);

      //attach this appender to the com.jalvilia category
      jalviliaLogger = Logger.getLogger("com.jalvilia"); //creates if not existing, else returns existing logger for the category
      if (jalviliaLogger != null) {
        previousLevel = jalviliaLogger.getLevel();
        previousAdditivity = jalviliaLogger.getAdditivity();
        jalviliaLogger.addAppender(appender);
        jalviliaLogger.setLevel(Level.DEBUG);

        //do not pass these messages on to the parent loggers
        jalviliaLogger.setAdditivity(false);
      }

      // Wraps the same buffer; the monitor flushes it before each snapshot.
      printOutStream = new PrintStream(outputOutStream);
    } catch (Exception e) {
      log.error(e.getMessage(), e);
    }
  }

  /** Thread and Thread methods **/
  @Override
  public void run() {
    // Both threads enter here. The monitor branch returns after monitor(), and the execution
    // thread invokes each queued task name on this object by reflection.
    if (log.isDebugEnabled()) {
      log.debug("Starting thread: " + Thread.currentThread().getName());
    }

    //monitor the log file and the status of the execution thread, if finished then we are done.
    if (Thread.currentThread() == monitorThread) {
      if (log.isDebugEnabled()) {
        log.debug("Starting monitor: " + Thread.currentThread().getName());
      }
      monitor();
      return;
    }

    boolean failed = false;
    boolean methodFound = false;
    try {
      // Every method this class declares is checked, and any whose name equals the task is invoked
      // with no arguments; a same-named method taking parameters would throw and mark the job
      // failed.
      Class<?> commandClass = Class.forName(this.getClass().getName());
      Method[] allMethods = commandClass.getDeclaredMethods();
      for (String task : getTaskList()) {
        if (log.isDebugEnabled()) {
          log.debug("Found method: " + task);
        }
        for (Method method : allMethods) {
          if ((method.getName().equals(task))) {
            try {
              methodFound = true;
              if (log.isDebugEnabled()) {
                log.debug("Task Invoking: " + method.getName());
                // The Invoking line reaches the job log only when debug logging is enabled.
                addMessageToLog("Invoking: " + method.getName());
              }
              method.invoke(this);
            } catch (InvocationTargetException e) {
              log.error("Invoked method threw exception");
              // A ProgressLockedException from the task is treated as a user cancellation and
              // reported as CANCELLED; any other exception is written to the job log with its
              // stack trace and reported as FAILED.
              if (e.getTargetException() instanceof ProgressLockedException) {
                StringBuffer msg = new StringBuffer();
                msg.append("Plugin Installation Cancelled")
                        .append(" (details follow):").append("\n\n");
                handleCommandException(new CommandTerminationException("Plugin Installation terminated by user."),
                        JobStatus.CANCELLED, msg);
                failed = true;
                break;
              } else {
                log.error(ExceptionHelper.stack2string(e.getTargetException()));
                addMessageToLog(ExceptionHelper.stack2string(e.getTargetException()));
                broadcastExecutionFinishedEvent(JobStatus.FAILED);
                failed = true;
                break;
              }
            } catch (Exception e) {
              log.error("Invoked method threw exception");
              log.error(ExceptionHelper.stack2string(e));
              addMessageToLog(ExceptionHelper.stack2string(e));
              broadcastExecutionFinishedEvent(JobStatus.FAILED);
              failed = true;
              break;
            } finally {
              if (log.isDebugEnabled()) {
                log.debug("Task Ended: " + method.getName());
              }
            }
          }
        }
        // A task name with no matching method also fails the job.
        if (!methodFound) {
          log.error("Task [" + task + "] not found.");
          addMessageToLog("Task [" + task + "] not found.");
          broadcastExecutionFinishedEvent(JobStatus.FAILED);
          failed = true;
        }
      }
      if (log.isDebugEnabled()) {
        log.debug("Ending thread: " + Thread.currentThread().getName());
      }
      // COMPLETED, with the progress set to complete, is broadcast only when no task failed.
      if (!failed) {
        progressMonitor.completed();
        broadcastExecutionFinishedEvent(JobStatus.COMPLETED);
      }
      if (log.isDebugEnabled()) {
        log.debug("Thread terminated normally.");
      }
    } catch (final Throwable e1) {
      StringBuffer msg = new StringBuffer();
      msg.append("Method Invocation Fatal Error")
              .append(" (details follow):").append("\n\n");
      handleCommandException(e1, JobStatus.UNEXECUTABLE, msg);
    } finally {
      // Runs however the thread ends, so the monitor thread finishes its current pass and exits.
      setKeepRunning(false);
    }
  }

  /** Inner Classes **/
  /**
   * Filter for the appender. Only allow the relevant messages to get to the job file.
   */
  private class ThreadFilter extends Filter {
    public ThreadFilter() {
    }

    /**
     * Returns -1 (log4j DENY) for events from other threads and 1 (ACCEPT) for the execution or
     * monitor thread, matched against the names captured in begin.
     */
    public int decide(final LoggingEvent event) {
      int result = -1; //deny
      String thread = event.getThreadName();
      if (thread.equals(threadName) || thread.equals(monitorThreadName)) {
        result = 1; //accept
      }
      return result;
    }
  }

  /**
   * TimerTask interrupts the thread if it is still alive after the timeout
   */
  class TimeOutTask extends TimerTask {
    Thread t;

    TimeOutTask(final Thread t) {
      this.t = t;
    }

    /**
     * Runs once, on the timer thread. A thread that has already finished is left alone; otherwise
     * keepRunning is cleared and the thread is interrupted, which only takes effect where the task
     * blocks or checks its interrupt flag.
     */
    public void run() {
      if (t != null) {
        if (t.isAlive()) {
          log.error("Interrupting thread after a timeout of (" + threadTimeout + ") ms. Please increase control.command.timeout.in.milliseconds: " + t.getName());
          setKeepRunning(false);
          t.interrupt();
        }
      }
    }
  }

  /**
   * Called by monitor thread to watch the progress of execution thread and pick up outputs and write to log file.
   */
  public void monitor() {
    // Loops until keepRunning is false. Each pass flushes the print stream, copies and clears the
    // buffer, and appends the copy to the job log in chunks of up to 1024 bytes, broadcasting each
    // chunk. The condition is tested after each pass, so at least one pass runs even when the job
    // has already ended.
    log.debug("Start Monitor on thread: " + monitorThreadId);
    InputStream is = null;

    if (outputOutStream != null && printOutStream != null) {
      try {
        do {
          printOutStream.flush();
          try {
            outputOutStream.flush();
          } catch (IOException e2) {
            log.error(e2.getMessage(), e2);
          }
          //take the collected output, then clear the output stream
          byte[] collected = outputOutStream.toByteArray();
          outputOutStream.reset();
          try {
            is = new ByteArrayInputStream(collected);
            byte[] buf = new byte[1024];
            while (is.available() > 0) {
              int i = is.read(buf, 0, 1024);
              if (i < 0) {
                break;
              } else {
                // Each chunk is decoded with the platform default charset.
                String message = new String(buf, 0, i);
                if (!StringUtils.isEmptyString(message)) {
                  addMessageToLog(message);
                } else {
                  Thread.sleep(100);
                }
              }
            }
          } catch (Exception e1) {
            log.error(e1.getMessage(), e1);
          } finally {
            IOUtils.closeQuietly(is);
          }
        } while (keepRunning);

        log.debug("Exiting the monitor thread.");
        log.debug("Thread: " + threadId + " has stopped running.");
      } finally {
        // Logger settings are restored however the loop ends.
        releaseLoggingResources();
      }
    }
    log.debug("End Monitor on thread: " + monitorThreadId);
  }

  /**
   * Appends to the job log file and then notifies subscribers; write errors are only logged, so
   * the caller carries on.
   */
  private void addMessageToLog(String message) {
    try {
      FileServices.addContents(fileToWriteTo, message);
      broadcastFileChangedEvent(message);
    } catch (FileNotFoundException e) {
      log.error(e.getMessage(), e);
    } catch (IOException e) {
      log.error(e.getMessage(), e);
    }
  }

  /** Observer pattern methods **/
  private void broadcastExecutionFinishedEvent(JobStatus status) {
    log.debug("Execution finished");
    // Notifies each subscriber in list order, and this instance's own handler does nothing.
    for (SubjectDeploymentLifeCycle subject : subscribers) {
      subject.executionFinished(status);
    }
  }

  private void broadcastFileChangedEvent(final String changes) {
    for (SubjectDeploymentLifeCycle subject : subscribers) {
      subject.fileChanged(changes);
    }
  }

  /**
   * Frees logging resources
   */
  private void releaseLoggingResources() {
    // Detaches the job appender and restores the level and additivity saved in
    // setupLoggingResources, then closes both streams and nulls them.
    if (jalviliaLogger != null) {
      if (appender != null) {
        jalviliaLogger.removeAppender(appender);
      }
      jalviliaLogger.setLevel(previousLevel);
      jalviliaLogger.setAdditivity(previousAdditivity);
    }

    IOUtils.closeQuietly(printOutStream);
    printOutStream = null;

    IOUtils.closeQuietly(outputOutStream);
    outputOutStream = null;
  }

  private void setKeepRunning(final boolean keepRunning) {
    this.keepRunning = keepRunning;
  }

  private List<String> getTaskList() {
    return taskList;
  }

  /**
   * Appends the stack trace to the message, writes it to the job log and broadcasts the given
   * status. It always ends by throwing a RuntimeException that wraps the cause, so callers never
   * continue past it.
   */
  private void handleCommandException(Throwable e1, JobStatus status, StringBuffer msg) {
    log.error("Method invocation error: " + e1.toString());
    msg.append(ExceptionHelper.stack2string(e1)).append("\n\n");
    addMessageToLog(msg.toString());
    broadcastExecutionFinishedEvent(status);
    throw new RuntimeException(e1);
  }
}
