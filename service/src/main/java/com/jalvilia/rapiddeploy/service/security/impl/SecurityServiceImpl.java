/*
 * Serves security, license, system-information, telemetry and backup requests on top of
 * AbstractService, which supplies the current user, that user's cached Security model and the
 * permission checks. Role, project-group and environment-type changes share one sequence: check
 * the caller's permission, load from SecurityRepository, change, save, audit, reload the current
 * user's security, then return user-facing Message objects instead of throwing. License and system
 * details become ordered key/value EnvironmentProperty lists for display, or JSON objects for
 * telemetry. Telemetry consent lives in marker files under a statistics folder, mirrored in static
 * flags that background daemon threads update. At startup init brings the persisted security model
 * in line with the existing groups, projects and environments.
 */
package com.jalvilia.rapiddeploy.service.security.impl;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.approval.ApprovalType;
import com.jalvilia.rapiddeploy.domain.control.SystemOperationType;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentPropertyFileServices;
import com.jalvilia.rapiddeploy.domain.event.EventRecord;
import com.jalvilia.rapiddeploy.domain.filter.ChartFilter;
import com.jalvilia.rapiddeploy.domain.job.SystemJobRequest;
import com.jalvilia.rapiddeploy.domain.log.RapidDeployLog;
import com.jalvilia.rapiddeploy.domain.security.Group;
import com.jalvilia.rapiddeploy.domain.security.GroupRole;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.security.xml.EnvType;
import com.jalvilia.rapiddeploy.domain.security.xml.Permission;
import com.jalvilia.rapiddeploy.domain.security.xml.Permissions;
import com.jalvilia.rapiddeploy.domain.security.xml.ProjectGroup;
import com.jalvilia.rapiddeploy.domain.security.xml.Role;
import com.jalvilia.rapiddeploy.domain.security.xml.Security;
import com.jalvilia.rapiddeploy.exceptions.JobHandlerException;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.exceptions.UnauthorizedUserException;
import com.jalvilia.rapiddeploy.license.LicenseManager;
import com.jalvilia.rapiddeploy.repository.admin.EnvironmentRepository;
import com.jalvilia.rapiddeploy.repository.admin.ProjectRepository;
import com.jalvilia.rapiddeploy.repository.admin.ServerRepository;
import com.jalvilia.rapiddeploy.repository.approval.ApprovalRepository;
import com.jalvilia.rapiddeploy.repository.event.EventRecordRepository;
import com.jalvilia.rapiddeploy.repository.job.JobRequestRepository;
import com.jalvilia.rapiddeploy.repository.jobplan.JobPlanRepository;
import com.jalvilia.rapiddeploy.repository.security.GroupRepository;
import com.jalvilia.rapiddeploy.repository.security.GroupRoleRepository;
import com.jalvilia.rapiddeploy.repository.security.SecurityRepository;
import com.jalvilia.rapiddeploy.repository.security.UserDetailRepository;
import com.jalvilia.rapiddeploy.service.AbstractService;
import com.jalvilia.rapiddeploy.service.admin.ResourceService;
import com.jalvilia.rapiddeploy.service.job.JobHandlerFactory;
import com.jalvilia.rapiddeploy.service.job.impl.SystemJobHandler;
import com.jalvilia.rapiddeploy.service.report.ChartService;
import com.jalvilia.rapiddeploy.service.security.SecurityService;
import com.jalvilia.rapiddeploy.utilities.catalina.ServerInfo;
import com.jalvilia.rapiddeploy.utilities.config.ManifestUtil;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.io.UrlHelper;
import com.jalvilia.rapiddeploy.utilities.net.URLEncoder;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.dao.EmptyResultDataAccessException;

/**
 * Registered for injection under the name "securityService". Several overrides only forward to
 * AbstractService so that its protected behaviour is reachable through the SecurityService
 * interface.
 */
@Named("securityService")
public class SecurityServiceImpl extends AbstractService implements SecurityService {

	/**
	 * Shared formatter for the telemetry "Timestamp" and "Expires On" values: four-digit year,
	 * month, day, then 24-hour hours, minutes and seconds.
	 */
	public static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Folder under the home directory from OsUtils that holds the two consent marker files and the
	 * JSON telemetry files waiting to be uploaded.
	 */
	private static final File TELEMETRY_FOLDER = new File(OsUtils.getMvHome() + File.separator + "statistics");

	/**
	 * Marker file whose mere existence records that telemetry was accepted.
	 */
	private static final File TELEMETRY_ACCEPTED_FILE = new File(TELEMETRY_FOLDER.getAbsolutePath() + File.separator + ".accepted");
	/**
	 * Lazy cache of the accepted marker: null until isTelemetryAccepted first reads the disk, then
	 * set directly by the accept and reject threads.
	 */
	private static Boolean telemetryAccepted = null;

	/**
	 * Marker file for a rejection; when a version is known, the file holds that
	 * Implementation-Version text so the rejection can be tied to one release.
	 */
	private static final File TELEMETRY_REJECTED_FILE = new File(TELEMETRY_FOLDER.getAbsolutePath() + File.separator + ".rejected");
	/**
	 * Lazy cache of the rejection state, filled by isTelemetryRejected and overwritten by the
	 * accept and reject threads.
	 */
	private static Boolean telemetryRejected = null;

	/**
	 * Build date parsed once from the manifest "Build-Time" entry and shared by all instances; it
	 * stays null while that entry is missing or unparsable, so later calls try again.
	 */
	private static Date buildDate = null;

	/**
	 * Class logger; restoreSecurity has a parameter with the same name that hides it inside that
	 * method.
	 */
	private static final Log log = LogFactory.getLog(SecurityServiceImpl.class);

	@Inject
	private ServerRepository serverRepository;

	@Inject
	private UserDetailRepository userDetailRepository;

	@Inject
	private GroupRepository groupRepository;

	@Inject
	private GroupRoleRepository groupRoleRepository;

	@Inject
	private EnvironmentRepository environmentRepository;

	@Inject
	private ProjectRepository projectRepository;

	@Inject
	private ApprovalRepository approvalRepository;

	/**
	 * Supplies the library list whose size is reported in the telemetry overall stats.
	 */
	@Inject
	private ResourceService resourceService;

	@Inject
	private SecurityRepository securityRepository;

	@Inject
	private JobRequestRepository jobRequestRepository;

	@Inject
	private JobPlanRepository jobPlanRepository;

	@Inject
	private EventRecordRepository eventRecordRepository;

	/**
	 * Source of the job success, timing and approval figures for the last-month and
	 * last-six-months telemetry sections.
	 */
	@Inject
	private ChartService chartService;

	/**
	 * Builds the job handler that queues backup and restore system jobs.
	 */
	@Inject
	private JobHandlerFactory jobHandlerFactory;

	/**
	 * The overloads taking a Permission unwrap it to its id and go through the String-id variant,
	 * so a null Permission fails with a NullPointerException before any check runs.
	 */
	@Override
	public boolean isCurrentUserAuthorized(Project project, Environment environment, Permission permission) {
		return isCurrentUserAuthorized(project, environment, permission.getId());
	}

	@Override
	public boolean isCurrentUserAuthorized(Project project, Environment environment, String permissionId) {
		// The user comes from AbstractService on every call; nothing here caches it between
		// checks.
		UserDetail user = loadCurrentUser();
		return isUserAuthorized(user, project, environment, permissionId);
	}

	@Override
	public boolean isUserAuthorized(UserDetail user, Project project, Environment environment, Permission permission) {
		return isUserAuthorized(user, project, environment, permission.getId());
	}

	@Override
	public boolean isUserAuthorized(UserDetail user, Project project, Environment environment, String permissionId) {
		// A null project or environment turns into a null name rather than an exception, so the
		// parent check runs without that scope.
		String projectName = project != null ? project.getName() : null;
		String envTypeName = environment != null ? environment.getEnvTypeName() : null;
		return super.isAuthorized(user, projectName, envTypeName, permissionId);
	}

	@Override
	public boolean isCurrentUserAuthorized(String projectName, String envTypeName, Permission permission) {
		return isCurrentUserAuthorized(projectName, envTypeName, permission.getId());
	}

	@Override
	public boolean isCurrentUserAuthorized(String projectName, String envTypeName, String permissionId) {
		UserDetail user = loadCurrentUser();
		return isUserAuthorized(user, projectName, envTypeName, permissionId);
	}

	@Override
	public boolean isCurrentUserAuthorized(Permission permission) {
		return isCurrentUserAuthorized(permission.getId());
	}

	@Override
	public boolean isCurrentUserAuthorized(String permissionId) {
		UserDetail user = loadCurrentUser();
		// The casts pick the String-name overload, since a bare null would match both the
		// Project/Environment and the String overloads and would not compile.
		return isUserAuthorized(user, (String) null, (String) null, permissionId);
	}

	@Override
	public boolean isUserAuthorized(UserDetail user, String projectName, String envTypeName, Permission permission) {
		// Resolves to the inherited isAuthorized because this class does not override it, so it
		// behaves the same as the explicit super call below.
		return isAuthorized(user, projectName, envTypeName, permission.getId());
	}

	@Override
	public boolean isUserAuthorized(UserDetail user, String projectName, String envTypeName, String permissionId) {
		return super.isAuthorized(user, projectName, envTypeName, permissionId);
	}

	@Override
	public Security getCurrentUserSecurity() {
		return super.getCurrentUserSecurity();
	}

	@Override
	public Security getSecurity(UserDetail user) {
		return super.getSecurity(user);
	}

	@Override
	public UserDetail loadCurrentUser() {
		return super.loadCurrentUser();
	}

	@Override
	public boolean isCommunityLicense() {
		// Any failure inside the license check is logged as a warning and reported as "not a
		// community license" instead of reaching the caller.
		try {
			return super.isCommunityLicense();
		} catch (Exception e) {
			log.warn(e.getMessage());
		}
		return false;
	}

	@Override
	public boolean isJalviLiaCloudLicense() {
		// As with isCommunityLicense, an exception is logged and becomes false.
		try {
			return super.isJalviLiaCloudLicense();
		} catch (Exception e) {
			log.warn(e.getMessage());
		}
		return false;
	}

	@Override
	public void checkLicense() throws Exception {
		super.checkLicense();
	}

	@Override
	public void destroyLicense() throws Exception {
		// Both license operations go straight to the LicenseManager singleton; its exceptions pass
		// through to the caller.
		LicenseManager.getInstance().destroy();
	}

	@Override
	public void submitLicense(String serial, String token, String signature) throws Exception {
		LicenseManager.getInstance().submit(serial, token, signature);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<EnvironmentProperty> getLicenseContactInfo(Locale locale) throws Exception {
		// Gives an empty list when the license manager reports nothing, so the caller can show an
		// empty table.
		List<EnvironmentProperty> contactInfoList = new ArrayList<>();
		List<Object> info = (List<Object>) LicenseManager.getInstance().longInfo();
		if (CollectionUtils.isNotEmpty(info)) {
			// Only the last entry of the long info is used for contact details. Within it, element
			// 0 is a list read by position, 1 to 7, and each position gets the label written next
			// to it; a shorter list throws IndexOutOfBoundsException.
			List<Object> licenseInfo = (List<Object>) info.get(info.size() - 1);
			List<Object> contactInfo = (List<Object>) licenseInfo.get(0);
			contactInfoList.add(new EnvironmentProperty("Contact Name", contactInfo.get(1).toString()));
			contactInfoList.add(new EnvironmentProperty("Address", contactInfo.get(2).toString()));
			contactInfoList.add(new EnvironmentProperty("City Name", contactInfo.get(3).toString()));
			contactInfoList.add(new EnvironmentProperty("Country Name", contactInfo.get(4).toString()));
			contactInfoList.add(new EnvironmentProperty("Post Code", contactInfo.get(5).toString()));
			contactInfoList.add(new EnvironmentProperty("E-mail Address", contactInfo.get(6).toString()));
			contactInfoList.add(new EnvironmentProperty("Phone Number", contactInfo.get(7).toString()));
		}
		return contactInfoList;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<EnvironmentProperty> getLicenseInfo(Locale locale) throws Exception {
		List<EnvironmentProperty> licenseInfoList = new ArrayList<>();
		List<Object> info = (List<Object>) LicenseManager.getInstance().longInfo();
		if (CollectionUtils.isNotEmpty(info)) {
			// End-user details come from element 1 of the last license entry, read by position 1
			// to 8 in the order of the labels below.
			List<Object> lastLicenseInfo = (List<Object>) info.get(info.size() - 1);
			List<Object> endUserInfo = (List<Object>) lastLicenseInfo.get(1);
			licenseInfoList.add(new EnvironmentProperty("End User", endUserInfo.get(1).toString()));
			licenseInfoList.add(new EnvironmentProperty("Company Name", endUserInfo.get(2).toString()));
			licenseInfoList.add(new EnvironmentProperty("Address", endUserInfo.get(3).toString()));
			licenseInfoList.add(new EnvironmentProperty("City Name", endUserInfo.get(4).toString()));
			licenseInfoList.add(new EnvironmentProperty("Country Name", endUserInfo.get(5).toString()));
			licenseInfoList.add(new EnvironmentProperty("Post Code", endUserInfo.get(6).toString()));
			licenseInfoList.add(new EnvironmentProperty("E-mail Address", endUserInfo.get(7).toString()));
			licenseInfoList.add(new EnvironmentProperty("Phone Number", endUserInfo.get(8).toString()));
			// Every license entry, not just the last, adds one row built from its element 2:
			// position 0 is shown as the serial number, 1 is the expiry Date, 4 names the row, 5
			// is the allowed nodes and 6 the submitted date.
			for (int i = 0; i < info.size(); i++) {
				List<Object> licenseInfo = (List<Object>) info.get(i);
				List<Object> moduleInfo = (List<Object>) licenseInfo.get(2);
				Date expirationDate = (Date) moduleInfo.get(1);
				String color = "green";
				String status = "ACTIVE";
				// The status ladder tests now, now plus two days and now plus one month against
				// the expiry, in that order. An expiry ten days ahead is not past and is still
				// after now plus two days, but falls before now plus one month, so it shows "ABOUT
				// TO EXPIRE" in blue.
				Calendar cal = Calendar.getInstance();
				if (cal.getTime().after(expirationDate)) {
					color = "red";
					status = "EXPIRED";
				} else {
					cal = Calendar.getInstance();
					cal.add(Calendar.DAY_OF_YEAR, 2);
					if (cal.getTime().after(expirationDate)) {
						color = "orange";
						status = "CLOSE TO EXPIRE";
					} else {
						cal = Calendar.getInstance();
						cal.add(Calendar.MONTH, 1);
						if (cal.getTime().after(expirationDate)) {
							color = "blue";
							status = "ABOUT TO EXPIRE";
						}
					}
				}
				// Dates use the caller's locale in MEDIUM style, and the row value is an HTML
				// fragment for the page to render as is.
				DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
				licenseInfoList.add(new EnvironmentProperty(moduleInfo.get(4).toString() + " License",
						"Serial Number: <b>" + moduleInfo.get(0).toString() + "</b> - Status: <b><font color=\"" + color + "\">" + status + "</font></b>" +
								"<br>Allowed Nodes: <b>" + moduleInfo.get(5).toString() + "</b> - Submitted on: <b>" + df.format(moduleInfo.get(6)) +
								"</b> - Expires on: <b>" + df.format(expirationDate) + "</b>"));
			}
		}
		return licenseInfoList;
	}

	@Override
	public boolean hasNewReleaseAvailable(Map<String, String> manifestDetails, Date releaseDate) {
		// The pattern for both the build date and the release date comes from global config, so
		// both must be written in that format.
		SimpleDateFormat dateFormat = new SimpleDateFormat(getGlobalConfig().getReleasesDateFormat());
		Date buildDate = getBuildDate(manifestDetails, dateFormat);
		// True only when both dates are known and the build is strictly earlier than the release;
		// an unknown date on either side means no new release.
		if (buildDate != null && releaseDate != null) return buildDate.before(releaseDate);
		return false;
	}

	@Override
	public List<EnvironmentProperty> getSystemInfo(Map<String, String> manifestDetails, String projectStage) {
		// Passing no release date skips the comparison, so the version row shows the manifest
		// version alone.
		return getSystemInfo(manifestDetails, projectStage, null);
	}

	@Override
	public List<EnvironmentProperty> getSystemInfo(Map<String, String> manifestDetails, String projectStage, Date releaseDate) {
		// Rows go in insertion order, which is the order the page shows them.
		List<EnvironmentProperty> systemInfoList = new ArrayList<>();

		// A null manifest drops all version and build rows, but the runtime rows below are still
		// added.
		if (manifestDetails != null) {
			if (StringUtils.isNotBlank(manifestDetails.get("Implementation-Version"))) {
				StringBuilder version = new StringBuilder();
				version.append(manifestDetails.get("Implementation-Version"));
				// With a release date, the version, build date and release date rows are added
				// only when the build date parses; if it does not, no version row appears at all.
				if (releaseDate != null) {
					SimpleDateFormat dateFormat = new SimpleDateFormat(getGlobalConfig().getReleasesDateFormat());
					Date buildDate = getBuildDate(manifestDetails, dateFormat);
					if (buildDate != null) {
						if (buildDate.before(releaseDate)) {
							// Appends an HTML download link to the version text when the running
							// build is older than the latest release.
							version.append(" - <b>New Version Available. Click <a style=\"color:blue;\" href=\"")
									.append(getGlobalConfig().getReleaseDownloadURL())
									.append("\" target=\"_blank\" rel=\"noopener noreferrer\">here</a> to download.</b>");
						}
						systemInfoList.add(new EnvironmentProperty("RapidDeploy Version", version.toString()));
						systemInfoList.add(new EnvironmentProperty("RapidDeploy Build Date", dateFormat.format(buildDate)));
						systemInfoList.add(new EnvironmentProperty("Latest Available Release Date", dateFormat.format(releaseDate)));
					}
				} else {
					systemInfoList.add(new EnvironmentProperty("RapidDeploy Version", version.toString()));
				}
			}
			// Each remaining manifest entry gets a row only when it has non-blank text.
			if (StringUtils.isNotBlank(manifestDetails.get("Build-Number"))) {
				systemInfoList.add(new EnvironmentProperty("RapidDeploy Build Number", manifestDetails.get("Build-Number")));
			}
			if (StringUtils.isNotBlank(manifestDetails.get("Build-Id"))) {
				systemInfoList.add(new EnvironmentProperty("RapidDeploy Build Id", manifestDetails.get("Build-Id")));
			}
			if (StringUtils.isNotBlank(manifestDetails.get("Svn-Revision"))) {
				systemInfoList.add(new EnvironmentProperty("RapidDeploy Svn Revision", manifestDetails.get("Svn-Revision")));
			}
		}

		systemInfoList.add(new EnvironmentProperty("RapidDeploy Home", OsUtils.getMvHome()));
		if (StringUtils.isNotBlank(projectStage)) {
			systemInfoList.add(new EnvironmentProperty("RapidDeploy Stage", projectStage));
		}
		// Server version rows are added only when ServerInfo reports a version.
		if (ServerInfo.getVersion() != null) {
			systemInfoList.add(new EnvironmentProperty("Tomcat Version", ServerInfo.getVersion()));
			systemInfoList.add(new EnvironmentProperty("Tomcat Built", ServerInfo.getBuilt()));
			systemInfoList.add(new EnvironmentProperty("Tomcat Number", ServerInfo.getNumber()));
		}
		systemInfoList.add(new EnvironmentProperty("Java Version", OsUtils.getJavaVersion()));
		systemInfoList.add(new EnvironmentProperty("Java VM Name", OsUtils.getJavaVMName()));
		systemInfoList.add(new EnvironmentProperty("Java Home", OsUtils.getJavaHome()));
		systemInfoList.add(new EnvironmentProperty("Java Vendor", OsUtils.getJavaVendor()));
		systemInfoList.add(new EnvironmentProperty("Java Library Path", OsUtils.getJavaLibraryPath()));
		systemInfoList.add(new EnvironmentProperty("Java Class Path", OsUtils.getJavaClassPath()));
		systemInfoList.add(new EnvironmentProperty("Os Arch", OsUtils.getOsArch()));
		systemInfoList.add(new EnvironmentProperty("Os Name", OsUtils.getOsName()));
		systemInfoList.add(new EnvironmentProperty("Os Version", OsUtils.getOsVersion()));
		systemInfoList.add(new EnvironmentProperty("Temp Directory", OsUtils.getTmpDir()));
		systemInfoList.add(new EnvironmentProperty("Running under Process Id", OsUtils.getCurrentProcessId()));
		systemInfoList.add(new EnvironmentProperty("Running under User Id", OsUtils.getUserName()));
		systemInfoList.add(new EnvironmentProperty("Running from Directory", OsUtils.getUserDir()));
		systemInfoList.add(new EnvironmentProperty("Local Time", LocalDate.now().toString() + " " + LocalTime.now().toString()));
		systemInfoList.add(new EnvironmentProperty("Local Zone", ZoneId.systemDefault().toString()));
		systemInfoList.add(new EnvironmentProperty("Total Thread Count", OsUtils.getThreadCount()));
		systemInfoList.add(new EnvironmentProperty("Daemon Thread Count", OsUtils.getDaemonThreadCount()));
		systemInfoList.add(new EnvironmentProperty("Peak Thread Count", OsUtils.getPeakThreadCount()));
		systemInfoList.add(new EnvironmentProperty("Head Memory Usage", OsUtils.getHeapMemoryUsage()));
		systemInfoList.add(new EnvironmentProperty("Non-Head Memory Usage", OsUtils.getNonHeapMemoryUsage()));
		// Storage, host and public-address lookups each fall back to a placeholder row on failure,
		// so the list keeps a fixed set of keys whatever the host allows.
		try {
			systemInfoList.add(new EnvironmentProperty("Storage Available Space",
					com.jalvilia.rapiddeploy.utilities.lang.StringUtils.readableFileSize(OsUtils.getStorageAvailableSpace())));
			systemInfoList.add(new EnvironmentProperty("Storage Total Space",
					com.jalvilia.rapiddeploy.utilities.lang.StringUtils.readableFileSize(OsUtils.getStorageTotalSpace())));
		} catch (IOException e) {
			systemInfoList.add(new EnvironmentProperty("Storage Available Space", "Not Available"));
			systemInfoList.add(new EnvironmentProperty("Storage Total Space", "Not Available"));
		}
		try {
			systemInfoList.add(new EnvironmentProperty("Host Name", OsUtils.getHostname()));
			systemInfoList.add(new EnvironmentProperty("Host Address", OsUtils.getHostAddress()));
		} catch (UnknownHostException e) {
			systemInfoList.add(new EnvironmentProperty("Host Name", "Not Resolvable"));
			systemInfoList.add(new EnvironmentProperty("Host Address", "Not Resolvable"));
		}
		try {
			systemInfoList.add(new EnvironmentProperty("Public Address", OsUtils.getPublicAddress()));
		} catch (Exception e) {
			systemInfoList.add(new EnvironmentProperty("Public Address", "Not Available"));
		}
		// Telemetry status shows only when telemetry is enabled in global config. The rejection
		// test runs after the acceptance test, so if both markers are set the row says "Agreement
		// Rejected".
		if (getGlobalConfig().isTelemetryEnabled()) {
			String telemetryStatus = "Pending";
			if (isTelemetryAccepted()) telemetryStatus = "Agreement Accepted";
			if (isTelemetryRejected(manifestDetails)) telemetryStatus = "Agreement Rejected";
			systemInfoList.add(new EnvironmentProperty("Telemetry Agreement", telemetryStatus));
		}
		return systemInfoList;
	}

	private Date getBuildDate(Map<String, String> manifestDetails, SimpleDateFormat dateFormat) {
		// The first successful parse wins and is cached in the static field; later calls return it
		// whatever date format they pass.
		if (SecurityServiceImpl.buildDate == null) {
			String buildTime = manifestDetails.get("Build-Time");
			if (StringUtils.isNotBlank(buildTime)) {
				try {
					SecurityServiceImpl.buildDate = dateFormat.parse(buildTime);
				} catch (Throwable t) {
					log.error(t.getMessage(), t);
				}
			}
		}
		return SecurityServiceImpl.buildDate;
	}

	@Override
	public Date findReleaseDate(Map<String, String> manifestDetails) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(getGlobalConfig().getReleasesDateFormat());
		try {
			return getReleaseDate(getGlobalConfig().getReleasesURL(), getGlobalConfig().getReleasesDateRegEx(), dateFormat);
		} catch (Throwable t) {
			log.error(t.getMessage(), t);
		}
		return getBuildDate(manifestDetails, dateFormat);
	}

	private Date getReleaseDate(String url, String dateRegEx, SimpleDateFormat dateFormat) throws IOException, ParseException, URISyntaxException {
		InputStream is = null;
		try {
			// Compiles the configured regex before opening the connection, so a bad pattern fails
			// without touching the network.
			Pattern regex = Pattern.compile(dateRegEx);
			URL releasesUrl = new URI(url).toURL();
			// The connection uses the proxy host, port, user and password from global config.
			URLConnection conn = UrlHelper.getConnection(UrlHelper.getProxy(getGlobalConfig().getProxyHost(), getGlobalConfig().getProxyPort()),
					releasesUrl, getGlobalConfig().getProxyUser(), getGlobalConfig().getProxyPassword());
			is = conn.getInputStream();
			// Reads the whole response as text in the platform default charset before matching.
			String response = IOUtils.toString(is, Charset.defaultCharset());
			Matcher matcher = regex.matcher(response);
			if (matcher.find()) {
				// Only the first match is used, and the text of that whole match must parse with
				// the configured date format.
				return dateFormat.parse(matcher.group());
			}
		} finally {
			// Closes quietly even when the connection never opened and the stream is still null.
			IOUtils.closeQuietly(is);
		}
		return null;
	}

	@Override
	public List<EnvironmentProperty> getRapidDeployProperties() {
		// The permission check runs before any property is read.
		checkCurrentUserAuthorization(Permissions.MISC_ADMIN_INFO_VIEW);

		List<EnvironmentProperty> adminInfoList = new ArrayList<>();
		adminInfoList.addAll(EnvironmentPropertyFileServices.convertToList(PropertyCache.getProperties()));

		// Matches are gathered into a separate list and removed afterwards, because removing from
		// adminInfoList inside the for-each loop would throw ConcurrentModificationException.
		List<EnvironmentProperty> removeList = new ArrayList<>();
		for (EnvironmentProperty prop : adminInfoList) {
			// Leaves out every key containing the lowercase text "password", plus the single key
			// "rapiddeploy.key".
			if (prop.getKey().contains("password")) {
				removeList.add(prop);
			}
			if (prop.getKey().equals("rapiddeploy.key")) {
				removeList.add(prop);
			}
		}
		adminInfoList.removeAll(removeList);
		// Sorts by EnvironmentProperty's natural ordering so the listing does not depend on the
		// property cache's iteration order.
		Collections.sort(adminInfoList);

		return adminInfoList;
	}

	@Override
	public File getSystemLogFile() {
		checkCurrentUserAuthorization(Permissions.MISC_ADMIN_INFO_VIEW);

		// Returns the file of the first FileAppender on the log4j root logger, or null when the
		// root logger has no file appender.
		for (Enumeration<?> appenders = Logger.getRootLogger().getAllAppenders(); appenders.hasMoreElements();) {
			Object appender = appenders.nextElement();
			if (appender instanceof FileAppender) {
				String logFilePath = ((FileAppender) appender).getFile();
				// Replaces the literal "${MV_HOME}" text left in the configured path with the real
				// home directory.
				return new File(logFilePath.replace("${MV_HOME}", OsUtils.getMvHome()));
			}
		}
		return null;
	}

	@Override
	public boolean hasRole(String username, String roleName) {
		if (log.isDebugEnabled()) log.debug("hasRole(" + username + ", " + roleName + ")");
		try {
			// True as soon as any group of the user carries the role. An unknown user is logged as
			// a warning and any other failure as an error, and both end in false.
			UserDetail userDetail = userDetailRepository.loadUserDetailByUsername(username, true);
			for (Group group : userDetail.getGroups()) {
				if (group.hasRole(roleName)) {
					return true;
				}
			}
		} catch (EmptyResultDataAccessException e) {
			log.warn(e.getMessage(), e);
		} catch (Throwable t) {
			log.error(t.getMessage(), t);
		}
		return false;
	}

	@Override
	public boolean hasPermission(String username, String permissionId) {
		if (log.isDebugEnabled()) log.debug("hasPermission(" + username + ", " + permissionId + ")");
		try {
			// Looks up the permission by each of the user's group roles in that user's Security
			// model; the first non-null Permission grants. Missing users and other failures give
			// false, as in hasRole.
			UserDetail userDetail = userDetailRepository.loadUserDetailByUsername(username, true);
			for (Group group : userDetail.getGroups()) {
				for (GroupRole groupRole : group.getRoles()) {
					Security security = getSecurity(userDetail);
					Permission permission = security.getPermission(groupRole.getRoleName(), permissionId);
					if (permission != null) {
						return true;
					}
				}
			}
		} catch (EmptyResultDataAccessException e) {
			log.warn(e.getMessage(), e);
		} catch (Throwable t) {
			log.error(t.getMessage(), t);
		}
		return false;
	}

	@Override
	public List<Role> findAllRoles(boolean fetchPermissions, boolean fetchEnvTypes, boolean fetchProjectGroups, boolean userSecurityCache) {
		// With userSecurityCache set, the roles come from the current user's cached Security
		// model; otherwise from the repository. The three fetch flags are passed through
		// unchanged.
		if (userSecurityCache) {
			return securityRepository.findRoles(getCurrentUserSecurity(), fetchPermissions, fetchEnvTypes, fetchProjectGroups);
		}
		return securityRepository.findRoles(fetchPermissions, fetchEnvTypes, fetchProjectGroups);
	}

	@Override
	public List<String> findAllRoleNames(boolean userSecurityCache) {
		List<String> roleNames = new ArrayList<>();
		// Asks for no permissions, env types or project groups because only the names are needed.
		List<Role> roles = findAllRoles(false, false, false, userSecurityCache);
		for (Role role : roles) {
			roleNames.add(role.getName());
		}
		return roleNames;
	}

	@Override
	public List<Role> findRolesBySecurityGroup(String groupName, boolean fetchPermissions, boolean fetchEnvTypes, boolean fetchProjectGroups,
			boolean userSecurityCache) {
		List<Role> allRoles;
		List<Role> roles = new ArrayList<>();
		try {
			// The candidate roles come from the cached or repository model, chosen by
			// userSecurityCache.
			allRoles = userSecurityCache ?
					securityRepository.findRoles(getCurrentUserSecurity(), fetchPermissions, fetchEnvTypes, fetchProjectGroups) :
					securityRepository.findRoles(fetchPermissions, fetchEnvTypes, fetchProjectGroups);
			roles.addAll(allRoles);
			// Keeps the roles that also appear in the group's role list, in the model's order;
			// matching depends on Role equality between the two sources.
			roles.retainAll(groupRoleRepository.findRolesBySecurityGroup(groupName));
		} catch (EmptyResultDataAccessException dao) {
			//do nothing
		}
		return roles;
	}

	@Override
	public List<Role> findRolesByProjectGroup(String groupName, boolean fetchPermissions, boolean fetchEnvTypes, boolean fetchProjectGroups,
			boolean userSecurityCache) {
		List<Role> roles = new ArrayList<>();
		try {
			List<Role> allRoles = userSecurityCache ?
					securityRepository.findRoles(getCurrentUserSecurity(), fetchPermissions, fetchEnvTypes, fetchProjectGroups) :
					securityRepository.findRoles(fetchPermissions, fetchEnvTypes, fetchProjectGroups);
			for (Role role : allRoles) {
				// Global roles are left out even when they list the project group; only non-global
				// roles that name the group are returned.
				if (!role.isGlobal() && role.getProjectGroupNames().contains(groupName)) {
					roles.add(role);
				}
			}
		} catch (EmptyResultDataAccessException dao) {
			//do nothing
		}
		return roles;
	}

	@Override
	public List<Role> findRolesByEnvTypep(String envTypeName, boolean fetchPermissions, boolean fetchEnvTypes, boolean fetchProjectGroups,
			boolean userSecurityCache) {
		List<Role> roles = new ArrayList<>();
		try {
			List<Role> allRoles = userSecurityCache ?
					securityRepository.findRoles(getCurrentUserSecurity(), fetchPermissions, fetchEnvTypes, fetchProjectGroups) :
					securityRepository.findRoles(fetchPermissions, fetchEnvTypes, fetchProjectGroups);
			for (Role role : allRoles) {
				// Same filter as findRolesByProjectGroup, applied to environment type names.
				if (!role.isGlobal() && role.getEnvTypeNames().contains(envTypeName)) {
					roles.add(role);
				}
			}
		} catch (EmptyResultDataAccessException dao) {
			//do nothing
		}
		return roles;
	}

	@Override
	public List<Role> findRolesByPermission(String permissionId, boolean fetchPermissions, boolean fetchEnvTypes, boolean fetchProjectGroups,
			boolean userSecurityCache) {
		List<Role> roles = new ArrayList<>();
		try {
			List<Role> allRoles = userSecurityCache ?
					securityRepository.findRoles(getCurrentUserSecurity(), fetchPermissions, fetchEnvTypes, fetchProjectGroups) :
					securityRepository.findRoles(fetchPermissions, fetchEnvTypes, fetchProjectGroups);
			for (Role role : allRoles) {
				// Unlike the project-group and env-type filters, global roles are included here
				// whenever they hold the permission id.
				if (role.getPermissionIds().contains(permissionId)) {
					roles.add(role);
				}
			}
		} catch (EmptyResultDataAccessException dao) {
			//do nothing
		}
		return roles;
	}

	@Override
	public Role loadRole(String name, boolean fetchPermissions, boolean fetchEnvTypes, boolean fetchProjectGroups, boolean userSecurityCache) {
		// The cached or repository model is chosen by userSecurityCache; a missing role surfaces
		// as EmptyResultDataAccessException, which the create and update methods rely on.
		if (userSecurityCache) {
			return securityRepository.loadRole(getCurrentUserSecurity(), name, fetchPermissions, fetchEnvTypes, fetchProjectGroups);
		}
		return securityRepository.loadRole(name, fetchPermissions, fetchEnvTypes, fetchProjectGroups);
	}

	/**
	 * Runs once after injection. Any exception during the upgrade is logged as a warning so the
	 * service still starts with whatever model is on disk.
	 */
	@PostConstruct
	public void init() {
		if (log.isDebugEnabled()) log.debug("init");
		try {
			// A null result means there is no stored security model yet.
			Security security = securityRepository.checkSecurity();
			if (security == null) {
				// First start: begins from the default model, attaches the standard file path so
				// writeFile knows where to write, and migrates the existing group-role assignments
				// and environment types before the first write.
				security = Security.getDefault();
				if (log.isDebugEnabled()) log.debug("Default security loaded.");
				security.setFilePath(Security.getSecurityFilePath());
				if (log.isDebugEnabled()) log.debug("Setting security file path: " + Security.getSecurityFilePath());
				if (log.isDebugEnabled()) log.debug("Upgrading Model");
				upgradeGroups(security);
				upgradeEnvironmentTypes(security);
				security.writeFile();
			} else {
				// Existing model: the two upgrades run unconditionally and the file is rewritten
				// only if either one changed something.
				boolean updated = upgradeProjectGroups(security);
				if (upgradeEnvironmentTypes(security)) {
					updated = true;
				}
				if (updated) {
					security.writeFile();
				}
			}
		} catch (Exception e) {
			log.warn(e.getMessage(), e);
		}
	}

	/**
	 * Migrates group-based assignments into the model: each role held by each security group is
	 * either linked to a new project group or, when the model lacks it, added as a bare role.
	 */
	private void upgradeGroups(Security security) {
		if (log.isDebugEnabled()) log.debug("upgradeGroups");
		for (String groupName : groupRepository.findAllGroups()) {
			Group group = groupRepository.loadGroupByName(groupName, false);
			if (log.isDebugEnabled()) log.debug("Group loaded: " + group.getName());
			for (GroupRole groupRole : group.getRoles()) {
				if (log.isDebugEnabled()) log.debug("Group Role: " + groupRole.getRoleName());
				try {
					Role loadedRole = securityRepository.loadRole(security, groupRole.getRoleName(), false, false, false);
					upgradeGroupRole(loadedRole, group, security);
				} catch (EmptyResultDataAccessException dao) {
					// A role name the model does not know yet is added with just its name instead
					// of failing the whole upgrade.
					addExistingGroupRole(groupRole, security);
				}
			}
		}
	}

	/**
	 * Global roles need no project scoping and are only logged. A non-global role gets a project
	 * group named after the security group, holding that group's project names, and the role is
	 * linked to it.
	 */
	private void upgradeGroupRole(Role role, Group group, Security security) {
		if (log.isDebugEnabled()) log.debug("upgradeGroupRole.");
		if (!role.isGlobal()) {
			ProjectGroup projGroup = new ProjectGroup();
			projGroup.setName(group.getName());
			projGroup.getProjects().addAll(groupRepository.findProjectNames(group.getName()));
			if (log.isDebugEnabled()) {
				log.debug("Saving new project group: " + projGroup.getName());
				for (String project : projGroup.getProjects()) {
					log.debug("Project group [" + projGroup.getName() + "] -> Project [" + project + "]");
				}
			}
			security.getProjectGroups().add(projGroup);
			// The role is linked to the new group by name only; the link resolves through the
			// project group added to the model just above.
			role.getProjectGroupNames().add(projGroup.getName());
			if (log.isDebugEnabled()) log.debug("Adding project group [" + projGroup.getName() + "] to role [" + role.getName() + "].");
			security.getRoles().add(role);
		} else if (log.isDebugEnabled()) {
			log.debug("Role [" + role.getName() + "] is GLOBAL.");
		}
	}

	private void addExistingGroupRole(GroupRole groupRole, Security security) {
		if (log.isDebugEnabled()) log.debug("Role [" + groupRole.getRoleName() + "] NOT FOUND in security model.");
		// The new role carries only its name; every other setting keeps the Role defaults.
		Role role = new Role();
		role.setName(groupRole.getRoleName());
		security.getRoles().add(role);
		if (log.isDebugEnabled()) log.debug("Added new Role [" + role.getName() + "].");
	}

	/**
	 * Drops project names that no longer resolve to a project and reports whether any were
	 * dropped, so init rewrites the file only when needed.
	 */
	private boolean upgradeProjectGroups(Security security) {
		boolean updated = false;
		if (log.isDebugEnabled()) log.debug("upgradeProjectGroups");
		for (ProjectGroup projGroup : security.getProjectGroups()) {
			// Uses the explicit iterator because iterator.remove is the one safe way to delete
			// from the set while looping over it.
			for (Iterator<String> iterator = projGroup.getProjects().iterator(); iterator.hasNext(); ) {
				String projectName = iterator.next();
				Project project = projectRepository.findById(projectName, true);
				if (project == null) {
					iterator.remove();
					if (log.isDebugEnabled()) log.debug("Project [" + projectName + "] removed from Project Group [" + projGroup.getName() + "].");
					updated = true;
				}
			}
		}
		return updated;
	}

	/**
	 * Adds an EnvType for every type name used by an environment but missing from the model.
	 * Environments typed A, A and B against a model holding only A collect {A, B}, add B, and
	 * return true.
	 */
	private boolean upgradeEnvironmentTypes(Security security) {
		boolean updated = false;
		if (log.isDebugEnabled()) log.debug("upgradeEnvironmentTypes");
		Set<String> typeNames = new HashSet<>();
		for (Environment environment : environmentRepository.findAll()) {
			typeNames.add(environment.getEnvTypeName());
		}
		for (String typeName : typeNames) {
			boolean found = false;
			for (EnvType envType : security.getEnvTypes()) {
				// Names are compared with case-sensitive equals.
				if (envType.getName().equals(typeName)) {
					found = true;
					break;
				}
			}
			if (!found) {
				security.getEnvTypes().add(new EnvType(typeName, false));
				updated = true;
			}
		}
		return updated;
	}

	@Override
	public List<Permission> findAllPermissions() {
		return securityRepository.findAllPermissions();
	}

	@Override
	public List<ProjectGroup> findAllProjectGroups(boolean userSecurityCache) {
		// With userSecurityCache set, reads the current user's cached model; otherwise the
		// repository.
		if (userSecurityCache) {
			return securityRepository.findProjGroups(getCurrentUserSecurity());
		}
		return securityRepository.findProjGroups();
	}

	@Override
	public List<EnvType> findAllEnvTypes(boolean userSecurityCache) {
		if (userSecurityCache) {
			return securityRepository.findEnvTypes(getCurrentUserSecurity());
		}
		return securityRepository.findEnvTypes();
	}

	@Override
	public List<EnvType> findEnvTypesByDeploymentApprovalGroup(String groupName, boolean userSecurityCache) {
		List<EnvType> envTypes = findAllEnvTypes(userSecurityCache);
		List<EnvType> daEnvTypes = new ArrayList<>();
		for (EnvType envType : envTypes) {
			// Types with a null approval-group set are skipped rather than failing the scan.
			if (envType.getDeploymentApprovalGroups() != null && envType.getDeploymentApprovalGroups().contains(groupName)) {
				daEnvTypes.add(envType);
			}
		}
		return daEnvTypes;
	}

	@Override
	public List<EnvType> findEnvTypesByConfigurationApprovalGroup(String groupName, boolean userSecurityCache) {
		List<EnvType> envTypes = findAllEnvTypes(userSecurityCache);
		List<EnvType> caEnvTypes = new ArrayList<>();
		for (EnvType envType : envTypes) {
			// Same membership filter as the deployment variant, applied to configuration approval
			// groups.
			if (envType.getConfigurationApprovalGroups() != null && envType.getConfigurationApprovalGroups().contains(groupName)) {
				caEnvTypes.add(envType);
			}
		}
		return caEnvTypes;
	}

	@Override
	public List<Message> createRole(String name, boolean global, String help, List<String> enabledPermissionIds, List<String> enabledSecurityGroupNames,
			List<String> enabledProjectGroupNames, List<String> enabledEnvTypeNames) {
		// The permission check runs before any lookup, so an unauthorized caller learns nothing
		// about existing roles.
		checkCurrentUserAuthorization(Permissions.SECURITY_ROLE_ADD);

		List<Message> msgs = new ArrayList<>();
		try {
			// Existence is probed by loading: a successful load means the name is taken, and the
			// create path runs only on EmptyResultDataAccessException. Exceptions from the save
			// calls inside that handler still reach the caller.
			securityRepository.loadRole(name, false, false, false);
			msgs.add(new Message(Severity.ERROR, "Create Role", "ERROR: The role: " + name + " already exists."));
		} catch (EmptyResultDataAccessException e) {
			Role role = new Role();
			role.setName(name);
			role.setGlobal(global);
			role.setHelp(help);
			// Null lists leave the new role's collections at their defaults; non-null lists are
			// added to them.
			if (enabledPermissionIds != null) role.getPermissionIds().addAll(enabledPermissionIds);
			if (enabledProjectGroupNames != null) role.getProjectGroupNames().addAll(enabledProjectGroupNames);
			if (enabledEnvTypeNames != null) role.getEnvTypeNames().addAll(enabledEnvTypeNames);
			securityRepository.saveRole(role);
			// Security groups are synchronised after the role is saved, so the groups point at a
			// role that already exists.
			if (enabledSecurityGroupNames != null) updateRoles(role, enabledSecurityGroupNames);

			auditEvent(role, EventRecord.Type.CREATE, EventRecord.Status.COMPLETED, msgs);

			// Reloads the current user's security so the change shows up in that user's cached
			// model straight away.
			reloadCurrentUserSecurity();
			msgs.add(new Message(Severity.INFO, "Create Role", "SUCCESS: The role: " + name + " has been created."));
		}
		return msgs;
	}

	@Override
	public List<Message> updateRole(String name, Boolean global, String help, List<String> enabledPermissionIds, List<String> enabledSecurityGroupNames,
			List<String> enabledProjectGroupNames, List<String> enabledEnvTypeNames) {
		checkCurrentUserAuthorization(Permissions.SECURITY_ROLE_EDIT);

		List<Message> msgs = new ArrayList<>();
		try {
			// A null argument leaves that setting unchanged, which is why global is a nullable
			// Boolean here.
			Role role = securityRepository.loadRole(name, false, false, false);
			if (global != null) role.setGlobal(global);
			if (help != null) role.setHelp(help);
			// Non-null lists replace the whole set, sorted and without duplicates: ["b", "a", "a"]
			// becomes {a, b}.
			if (enabledPermissionIds != null) role.setPermissionIds(new TreeSet<>(enabledPermissionIds));
			if (enabledProjectGroupNames != null) role.setProjectGroupNames(new TreeSet<>(enabledProjectGroupNames));
			if (enabledEnvTypeNames != null) role.setEnvTypeNames(new TreeSet<>(enabledEnvTypeNames));
			securityRepository.saveRole(role);
			// A null group list leaves group assignments alone; an empty list removes the role
			// from every group.
			if (enabledSecurityGroupNames != null) updateRoles(role, enabledSecurityGroupNames);

			auditEvent(role, EventRecord.Type.UPDATE, EventRecord.Status.COMPLETED, msgs);

			reloadCurrentUserSecurity();
			msgs.add(new Message(Severity.INFO, "Update Role", "SUCCESS: The role: " + name + " has been updated."));
		} catch (EmptyResultDataAccessException e) {
			msgs.add(new Message(Severity.ERROR, "Update Role", "WARNING: The role: " + name + " does not exist."));
		}
		return msgs;
	}

	/**
	 * Makes the role's security groups match the given list. With the role in G1 and G2 and a list
	 * of [G2, G3], G1 loses the role, G3 gains it and G2 is not written.
	 */
	private void updateRoles(Role role, List<String> enabledSecGroupNames) {
		List<Group> assigned = groupRepository.findGroupsByRoleName(role.getName());

		for (Group group : assigned) {
			boolean found = false;
			for (String groupName : enabledSecGroupNames) {
				if (group.getName().equals(groupName)) {
					found = true;
					break;
				}
			}
			if (!found) {
				// The group's role list is edited and then written back as a whole through the
				// group-role repository.
				List<String> roleNames = group.getRoleNames();
				roleNames.remove(role.getName());
				groupRoleRepository.updateRoles(group, roleNames);
			}
		}

		for (String groupName : enabledSecGroupNames) {
			boolean found = false;
			for (Group group : assigned) {
				if (group.getName().equals(groupName)) {
					found = true;
					break;
				}
			}
			if (!found) {
				// Groups named in the list but not yet holding the role are loaded by name to add
				// it.
				Group group = groupRepository.loadGroupByName(groupName, false);
				List<String> roleNames = group.getRoleNames();
				roleNames.add(role.getName());
				groupRoleRepository.updateRoles(group, roleNames);
			}
		}
	}

	/**
	 * Makes exactly the listed non-global roles reference the project group. Roles are read fresh
	 * from the repository, not the user cache, and only roles that change are saved; listed global
	 * roles are ignored.
	 */
	private void updateRoles(ProjectGroup projectGroup, List<String> enabledRoleNames) {
		for (Role role : findAllRoles(false, false, false, false)) {
			if (role.isGlobal()) {
				continue;
			}
			// The add test and the remove test cannot both be true for the same role, so each role
			// is saved at most once.
			if (!role.getProjectGroupNames().contains(projectGroup.getName()) && enabledRoleNames.contains(role.getName())) {
				role.getProjectGroupNames().add(projectGroup.getName());
				securityRepository.saveRole(role);
			}
			if (!enabledRoleNames.contains(role.getName()) && role.getProjectGroupNames().contains(projectGroup.getName())) {
				role.getProjectGroupNames().remove(projectGroup.getName());
				securityRepository.saveRole(role);
			}
		}
	}

	/**
	 * Same synchronisation as the project-group variant, applied to environment type names.
	 */
	private void updateRoles(EnvType envType, List<String> enabledRoleNames) {
		for (Role role : findAllRoles(false, false, false, false)) {
			if (role.isGlobal()) {
				continue;
			}
			if (!role.getEnvTypeNames().contains(envType.getName()) && enabledRoleNames.contains(role.getName())) {
				role.getEnvTypeNames().add(envType.getName());
				securityRepository.saveRole(role);
			}
			if (!enabledRoleNames.contains(role.getName()) && role.getEnvTypeNames().contains(envType.getName())) {
				role.getEnvTypeNames().remove(envType.getName());
				securityRepository.saveRole(role);
			}
		}
	}

	@Override
	public List<Message> deleteRole(String name) {
		checkCurrentUserAuthorization(Permissions.SECURITY_ROLE_DELETE);

		List<Message> msgs = new ArrayList<>();
		try {
			// A missing role raises EmptyResultDataAccessException here, which becomes the "does
			// not exist" message.
			Role role = securityRepository.loadRole(name, false, false, false);
			securityRepository.deleteRole(role);

			auditEvent(role, EventRecord.Type.DELETE, EventRecord.Status.COMPLETED, msgs);

			reloadCurrentUserSecurity();
			msgs.add(new Message(Severity.INFO, "Update Role", "SUCCESS: The role: " + name + " has been deleted."));
		} catch (EmptyResultDataAccessException e) {
			msgs.add(new Message(Severity.ERROR, "Update Role", "WARNING: The role: " + name + " does not exist."));
		}
		return msgs;
	}

	@Override
	public List<Message> createProjectGroup(String name, List<String> enabledProjectNames, List<String> enabledRoleNames) {
		checkCurrentUserAuthorization(Permissions.SECURITY_PROJ_GROUP_ADD);

		List<Message> msgs = new ArrayList<>();
		try {
			// Existence probe by load, as in createRole: a found group yields an error and a
			// missing one leads to creation.
			securityRepository.loadProjGroup(name);
			msgs.add(new Message(Severity.ERROR, "Create Project Group", "ERROR: The project group: " + name + " already exists."));
		} catch (EmptyResultDataAccessException e) {
			ProjectGroup projectGroup = new ProjectGroup();
			projectGroup.setName(name);
			if (enabledProjectNames != null) projectGroup.getProjects().addAll(enabledProjectNames);
			securityRepository.saveProjGroup(projectGroup);
			// Role links are updated after the group is saved so the roles refer to a stored
			// group.
			if (enabledRoleNames != null) updateRoles(projectGroup, enabledRoleNames);

			auditEvent(projectGroup, EventRecord.Type.CREATE, EventRecord.Status.COMPLETED, msgs);

			reloadCurrentUserSecurity();
			msgs.add(new Message(Severity.INFO, "Create Project Group", "SUCCESS: The project group: " + name + " has been created."));
		}
		return msgs;
	}

	@Override
	public List<Message> updateProjectGroup(String name, List<String> enabledProjectNames, List<String> enabledRoleNames) {
		checkCurrentUserAuthorization(Permissions.SECURITY_PROJ_GROUP_EDIT);

		List<Message> msgs = new ArrayList<>();
		try {
			ProjectGroup projectGroup = securityRepository.loadProjGroup(name);
			// A non-null list replaces the project set entirely; null keeps the current projects.
			if (enabledProjectNames != null) projectGroup.setProjects(new HashSet<>(enabledProjectNames));
			securityRepository.saveProjGroup(projectGroup);
			if (enabledRoleNames != null) updateRoles(projectGroup, enabledRoleNames);

			auditEvent(projectGroup, EventRecord.Type.UPDATE, EventRecord.Status.COMPLETED, msgs);

			reloadCurrentUserSecurity();
			msgs.add(new Message(Severity.INFO, "Update Project Group", "SUCCESS: The project group: " + name + " has been updated."));
		} catch (EmptyResultDataAccessException e) {
			msgs.add(new Message(Severity.ERROR, "Update Project Group", "WARNING: The project group: " + name + " does not exist."));
		}
		return msgs;
	}

	@Override
	public List<Message> deleteProjectGroup(String name) {
		checkCurrentUserAuthorization(Permissions.SECURITY_PROJ_GROUP_DELETE);

		List<Message> msgs = new ArrayList<>();
		try {
			// Deletes the group after loading it, so a missing name becomes an error message
			// rather than an exception.
			ProjectGroup projectGroup = securityRepository.loadProjGroup(name);
			securityRepository.deleteProjGroup(projectGroup);

			auditEvent(projectGroup, EventRecord.Type.DELETE, EventRecord.Status.COMPLETED, msgs);

			reloadCurrentUserSecurity();
			msgs.add(new Message(Severity.INFO, "Delete Project Group", "SUCCESS: The project group: " + name + " has been deleted."));
		} catch (EmptyResultDataAccessException e) {
			msgs.add(new Message(Severity.ERROR, "Delete Project Group", "ERROR: The project group: " + name + " does not exist."));
		}
		return msgs;
	}

	@Override
	public List<Message> createEnvType(String name, boolean live, List<Integer> selectedEnvironmentIds, List<String> enabledRoleNames,
			List<String> deploymentApprovalGroupNames, List<String> configurationApprovalGroupNames) {
		checkCurrentUserAuthorization(Permissions.SECURITY_ENV_TYPE_ADD);

		List<Message> msgs = new ArrayList<>();
		try {
			// Existence probe by load, as in createRole.
			securityRepository.loadEnvType(name);
			msgs.add(new Message(Severity.ERROR, "Create Environment", "ERROR: The enviroment: " + name + " already exists."));
		} catch (EmptyResultDataAccessException e) {
			EnvType envType = new EnvType();
			envType.setName(name);
			envType.setLive(live);
			// Approval groups are copied into sorted sets; null leaves the defaults.
			if (deploymentApprovalGroupNames != null) envType.setDeploymentApprovalGroups(new TreeSet<>(deploymentApprovalGroupNames));
			if (configurationApprovalGroupNames != null) envType.setConfigurationApprovalGroups(new TreeSet<>(configurationApprovalGroupNames));
			securityRepository.saveEnvType(envType);

			// selectedEnvironmentIds must not be null. Each listed environment is moved to the new
			// type and saved one by one.
			for (Integer envId : selectedEnvironmentIds) {
				Environment env = environmentRepository.findById(envId);
				env.setEnvType(envType);
				environmentRepository.save(env);
			}

			if (enabledRoleNames != null) updateRoles(envType, enabledRoleNames);

			auditEvent(envType, EventRecord.Type.CREATE, EventRecord.Status.COMPLETED, msgs);

			reloadCurrentUserSecurity();
			msgs.add(new Message(Severity.INFO, "Create Environment", "SUCCESS: The enviroment: " + name + " has been created."));
		}
		return msgs;
	}

	@Override
	public List<Message> updateEnvType(String name, boolean live, List<Integer> selectedEnvironmentIds, List<String> enabledRoleNames,
			List<String> deploymentApprovalGroupNames, List<String> configurationApprovalGroupNames) {
		checkCurrentUserAuthorization(Permissions.SECURITY_ENV_TYPE_EDIT);

		List<Message> msgs = new ArrayList<>();
		try {
			EnvType envType = securityRepository.loadEnvType(name);
			// live is a primitive and is always overwritten, unlike the nullable list arguments.
			envType.setLive(live);
			// The pending-approval check runs only when the new deployment list differs from the
			// current set, ignoring order: current {A, B} and new [B, A] count as equal and skip
			// it.
			if (deploymentApprovalGroupNames != null && !CollectionUtils.isEqualCollection(deploymentApprovalGroupNames, envType.getDeploymentApprovalGroups())) {
				for (String groupName : envType.getDeploymentApprovalGroups()) {
					// If any currently assigned group still has a pending deployment approval, the
					// method returns before saveEnvType.
					if (CollectionUtils.isNotEmpty(approvalRepository.findPendingApprovalsBySecurityGroupName(groupName, ApprovalType.deployment))) {
						msgs.add(new Message(Severity.ERROR, "Update Environment", "The operation cannot be done due to the environment has pending approval decisions."));
						return msgs;
					}
				}
				envType.setDeploymentApprovalGroups(new TreeSet<>(deploymentApprovalGroupNames));
			}
			// The configuration approval groups get the same guard, checked against configuration
			// approvals.
			if (configurationApprovalGroupNames != null && !CollectionUtils.isEqualCollection(configurationApprovalGroupNames, envType.getConfigurationApprovalGroups())) {
				for (String groupName : envType.getConfigurationApprovalGroups()) {
					if (CollectionUtils.isNotEmpty(approvalRepository.findPendingApprovalsBySecurityGroupName(groupName, ApprovalType.configuration))) {
						msgs.add(new Message(Severity.ERROR, "Update Environment", "The operation cannot be done due to the environment has pending approval decisions."));
						return msgs;
					}
				}
				envType.setConfigurationApprovalGroups(new TreeSet<>(configurationApprovalGroupNames));
			}
			securityRepository.saveEnvType(envType);

			// Environments in the list move to this type; environments not in the list are left as
			// they are.
			for (Integer envId : selectedEnvironmentIds) {
				Environment env = environmentRepository.findById(envId);
				env.setEnvType(envType);
				environmentRepository.save(env);
			}

			if (enabledRoleNames != null) updateRoles(envType, enabledRoleNames);

			auditEvent(envType, EventRecord.Type.UPDATE, EventRecord.Status.COMPLETED, msgs);

			reloadCurrentUserSecurity();
			msgs.add(new Message(Severity.INFO, "Update Environment", "SUCCESS: The enviroment: " + name + " has been updated."));
		} catch (EmptyResultDataAccessException e) {
			msgs.add(new Message(Severity.ERROR, "Update Environment", "WARNING: The enviroment: " + name + " does not exist."));
		}
		return msgs;
	}

	@Override
	public List<Message> deleteEnvType(String name) {
		checkCurrentUserAuthorization(Permissions.SECURITY_ENV_TYPE_DELETE);

		List<Message> msgs = new ArrayList<>();
		try {
			EnvType envType = securityRepository.loadEnvType(name);

			// The guards run in a fixed order: default type, type still in use, pending deployment
			// approvals, pending configuration approvals. The first that fails returns its message
			// and nothing is deleted.
			if (EnvType.DEFAULT.equals(envType)) {
				msgs.add(new Message(Severity.ERROR, "Delete Environment", "ERROR: This is a default enviroment and it cannot be deleted."));
				return msgs;
			}

			List<Environment> environments = environmentRepository.loadEnvironmentsByEnvType(envType);
			// The message reports how many environments still use the type, for example "already
			// set in 3 environments".
			if (CollectionUtils.isNotEmpty(environments)) {
				msgs.add(new Message(Severity.ERROR, "Delete Environment",
						"ERROR: The operation cannot be done due to the environment is already set in " + environments.size() + " environments."));
				return msgs;
			}

			for (String groupName : envType.getDeploymentApprovalGroups()) {
				if (CollectionUtils.isNotEmpty(approvalRepository.findPendingApprovalsBySecurityGroupName(groupName, ApprovalType.deployment))) {
					msgs.add(new Message(Severity.ERROR, "Delete Environment", "ERROR: The operation cannot be done due to the environment has pending approval decisions."));
					return msgs;
				}
			}

			for (String groupName : envType.getConfigurationApprovalGroups()) {
				if (CollectionUtils.isNotEmpty(approvalRepository.findPendingApprovalsBySecurityGroupName(groupName, ApprovalType.configuration))) {
					msgs.add(new Message(Severity.ERROR, "Delete Environment", "The operation cannot be done due to the environment has pending approval decisions."));
					return msgs;
				}
			}

			securityRepository.deleteEnvType(envType);

			auditEvent(envType, EventRecord.Type.DELETE, EventRecord.Status.COMPLETED, msgs);

			reloadCurrentUserSecurity();
			msgs.add(new Message(Severity.INFO, "Delete Environment", "SUCCESS: The enviroment: " + name + " has been deleted."));
		} catch (EmptyResultDataAccessException e) {
			msgs.add(new Message(Severity.ERROR, "Delete Environment", "ERROR: The enviroment: " + name + " does not exist."));
		}
		return msgs;
	}

	@Override
	public EnvType loadEnvType(String name, boolean userSecurityCache) {
		// With userSecurityCache set, reads the current user's cached model; otherwise the
		// repository.
		if (userSecurityCache) return securityRepository.loadEnvType(getCurrentUserSecurity(), name);
		return securityRepository.loadEnvType(name);
	}

	@Override
	public ProjectGroup loadProjGroup(String projGroupName, boolean userSecurityCache) {
		if (userSecurityCache) return securityRepository.loadProjGroup(getCurrentUserSecurity(), projGroupName);
		return securityRepository.loadProjGroup(projGroupName);
	}

	@Override
	public List<Message> addProjectsToProjectGroup(String projectGroupName, List<String> projectNames) {
		// Adding and removing projects need the assign permission, not the edit permission.
		checkCurrentUserAuthorization(Permissions.SECURITY_PROJ_GROUP_ASSIGN);

		List<Message> msgs = new ArrayList<>();
		try {
			ProjectGroup projectGroup = securityRepository.loadProjGroup(projectGroupName);
			for (String projectName : projectNames) {
				// Only names not already present are added and reported; the group is still saved,
				// audited and reloaded when none were new.
				if (!projectGroup.getProjects().contains(projectName)) {
					projectGroup.getProjects().add(projectName);
					msgs.add(new Message(Severity.INFO, "Add Projects To Project Group", "The project : " + projectName + " was added."));
				}
			}
			securityRepository.saveProjGroup(projectGroup);

			// By the time of the audit, msgs already holds one message per added project.
			auditEvent(projectGroup, EventRecord.Type.UPDATE, EventRecord.Status.COMPLETED, msgs);

			reloadCurrentUserSecurity();
			msgs.add(new Message(Severity.INFO, "Add Projects To Project Group", "SUCCESS: The project group: " + projectGroupName + " has been updated."));
		} catch (EmptyResultDataAccessException e) {
			msgs.add(new Message(Severity.ERROR, "Add Projects To Project Group", "ERROR: The project group: " + projectGroupName + " does not exist."));
		}
		return msgs;
	}

	@Override
	public List<Message> removeProjectsFromProjectGroup(String projectGroupName, List<String> projectNames) {
		checkCurrentUserAuthorization(Permissions.SECURITY_PROJ_GROUP_ASSIGN);

		List<Message> msgs = new ArrayList<>();
		try {
			ProjectGroup projectGroup = securityRepository.loadProjGroup(projectGroupName);
			for (String projectName : projectNames) {
				// Set.remove returns true only when the name was present, so only projects
				// actually removed get a message.
				if (projectGroup.getProjects().remove(projectName)) {
					msgs.add(new Message(Severity.INFO, "Delete Projects From Project Group", "The project : " + projectName + " was removed."));
				}
			}
			securityRepository.saveProjGroup(projectGroup);

			auditEvent(projectGroup, EventRecord.Type.UPDATE, EventRecord.Status.COMPLETED, msgs);

			reloadCurrentUserSecurity();
			msgs.add(new Message(Severity.INFO, "Delete Projects From Project Group", "SUCCESS: The project group: " + projectGroupName + " has been updated."));
		} catch (EmptyResultDataAccessException e) {
			msgs.add(new Message(Severity.ERROR, "Delete Projects From Project Group", "ERROR: The project group: " + projectGroupName + " does not exist."));
		}
		return msgs;
	}

	@Override
	public void reloadCurrentUserSecurity() {
		super.reloadCurrentUserSecurity();
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Object> getLicenseShortInfo() throws Exception {
		// Appends the current user's active node count, or "-" when it is unknown, to the list
		// returned by shortInfo.
		List<Object> shortInfo = (List<Object>) LicenseManager.getInstance().shortInfo();
		UserDetail currentUser = loadCurrentUser();
		if (currentUser != null && currentUser.getActiveNodes() != null) {
			shortInfo.add(currentUser.getActiveNodes());
		} else {
			shortInfo.add("-");
		}
		return shortInfo;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Object> getLicenseExpirationInfo() throws Exception {
		// Returns [nodesToExpire, expirationDate], or an empty list when the active node count is
		// unknown or no module is still active.
		List<Object> expirationInfo = new ArrayList<>();

		UserDetail currentUser = loadCurrentUser();
		if (currentUser == null || currentUser.getActiveNodes() == null) return expirationInfo;

		Date now = new Date();
		List<Object> longInfo = (List<Object>) LicenseManager.getInstance().longInfo();
		List<List<Object>> activeModulesInfo = new ArrayList<>();
		// Modules count as active only when their expiry, position 1 of element 2, is strictly in
		// the future; the list order follows longInfo.
		for (int i = 0; i < longInfo.size(); i++) {
			List<Object> licenseInfo = (List<Object>) longInfo.get(i);
			List<Object> moduleInfo = (List<Object>) licenseInfo.get(2);
			Date moduleExpirationDate = (Date) moduleInfo.get(1);
			if (now.before(moduleExpirationDate)) activeModulesInfo.add(moduleInfo);
		}

		if (CollectionUtils.isEmpty(activeModulesInfo)) return expirationInfo;

		Date expirationDate = (Date) activeModulesInfo.get(0).get(1);
		// Position 5 of the module is its allowed nodes; a value that is not all digits becomes a
		// null node count.
		Integer nodesToExpire = NumberUtils.isDigits(activeModulesInfo.get(0).get(5).toString()) ? Integer.valueOf(Integer.parseInt(activeModulesInfo.get(0).get(5).toString())) : null;
		// Moves forward through the active modules while the rest can still carry the nodes in
		// use. With active modules of 10, 5 and 5 allowed nodes and 8 nodes in use: at index 1 the
		// total 5+5=10 covers 8, so the result moves to the second module; at index 2 the total 5
		// does not, so the loop stops and returns 5 with the second module's expiry.
		if (activeModulesInfo.size() > 1) {
			for (int i = 1; i < activeModulesInfo.size(); i++) {
				boolean curHasAllowedNodes = NumberUtils.isDigits(activeModulesInfo.get(i).get(5).toString());
				if (curHasAllowedNodes) {
					Integer nextTotalAllowedNodes = getTotalAllowedNodes(activeModulesInfo, i);
					// stop once the remaining modules cannot cover the nodes currently in use
					if (nextTotalAllowedNodes != null && currentUser.getActiveNodes() != null
							&& currentUser.getActiveNodes() > nextTotalAllowedNodes) {
						break;
					}
				}
				// A module without a numeric node count is always stepped onto, and it sets the
				// node count to null.
				expirationDate = (Date) activeModulesInfo.get(i).get(1);
				nodesToExpire = curHasAllowedNodes ? Integer.valueOf(Integer.parseInt(activeModulesInfo.get(i).get(5).toString())) : null;
			}
		}
		expirationInfo.add(nodesToExpire);
		expirationInfo.add(expirationDate);
		return expirationInfo;
	}

	/**
	 * Adds up the allowed nodes from fromIndex to the end: ["5", "3"] from 0 gives 8. Any later
	 * non-digit value gives null, which the caller treats as no limit to check. The caller
	 * guarantees that the entry at fromIndex is digits.
	 */
	private Integer getTotalAllowedNodes(List<List<Object>> activeModulesInfo, int fromIndex) {
		Integer nextTotalAllowedNodes = Integer.parseInt(activeModulesInfo.get(fromIndex).get(5).toString());
		for (int j = fromIndex + 1; j < activeModulesInfo.size(); j++) {
			if (!NumberUtils.isDigits(activeModulesInfo.get(j).get(5).toString())) return null;
			nextTotalAllowedNodes += Integer.parseInt(activeModulesInfo.get(j).get(5).toString());
		}
		return nextTotalAllowedNodes;
	}

	@Override
	public boolean isTelemetryPending(Map<String, String> manifestDetails) {
		// Pending means no valid acceptance and no rejection that applies to the current version.
		return !isTelemetryAccepted() && !isTelemetryRejected(manifestDetails);
	}

	@Override
	public boolean isTelemetryAccepted() {
		// The marker file is checked once and then cached, so later changes on disk go unseen
		// unless accept or reject updates the flag.
		if (telemetryAccepted == null) {
			telemetryAccepted = TELEMETRY_ACCEPTED_FILE.exists();
		}
		return telemetryAccepted;
	}

	@Override
	public boolean isTelemetryRejected(Map<String, String> manifestDetails) {
		// A rejection counts only if the marker exists and, when the current version is known, the
		// file holds exactly that version text. A rejection recorded under another version reads
		// as not rejected, so consent is asked again.
		if (telemetryRejected == null) {
			telemetryRejected = TELEMETRY_REJECTED_FILE.exists();
			if (telemetryRejected) {
				try {
					String implementationVersion = getImplementationVersion(manifestDetails);
					if (StringUtils.isNotEmpty(implementationVersion)) {
						telemetryRejected = implementationVersion.equals(FileUtils.readFileToString(TELEMETRY_REJECTED_FILE, Charset.defaultCharset()));
					}
				} catch (Throwable t) {
					// A read failure is logged and leaves the flag true, since the marker itself
					// exists.
					log.error(t.getMessage(), t);
				}
			}
		}
		return telemetryRejected;
	}

	@Override
	public void acceptTelemetry() throws Exception {
		// The file work and the upload run on a daemon thread, so the call returns at once and
		// does not hold up shutdown.
		Thread acceptTelemetryThread = new Thread(new Runnable() {
			public void run() {
				try {
					// Creates the accepted marker before clearing the rejected one, then updates
					// both caches to match the files.
					FileUtils.touch(TELEMETRY_ACCEPTED_FILE);
					telemetryAccepted = Boolean.TRUE;
					FileUtils.deleteQuietly(TELEMETRY_REJECTED_FILE);
					telemetryRejected = Boolean.FALSE;
					// Accepting also starts an upload, which runs on its own separate thread.
					pushTelemetryData();
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}
		});
		acceptTelemetryThread.setDaemon(true);
		acceptTelemetryThread.start();
	}

	@Override
	public void rejectTelemetry(Map<String, String> manifestDetails) throws Exception {
		Thread rejectTelemetryThread = new Thread(new Runnable() {
			public void run() {
				try {
					// Any old rejection file is removed first; the new one stores the current
					// version when there is one, otherwise it is an empty marker.
					FileUtils.deleteQuietly(TELEMETRY_REJECTED_FILE);
					String implementationVersion = getImplementationVersion(manifestDetails);
					if (StringUtils.isNotEmpty(implementationVersion)) {
						FileUtils.write(TELEMETRY_REJECTED_FILE, implementationVersion, Charset.defaultCharset());
					} else {
						FileUtils.touch(TELEMETRY_REJECTED_FILE);
					}
					telemetryRejected = Boolean.TRUE;
					// Removes the accepted marker and updates both caches; rejecting starts no
					// upload.
					FileUtils.deleteQuietly(TELEMETRY_ACCEPTED_FILE);
					telemetryAccepted = Boolean.FALSE;
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}
		});
		rejectTelemetryThread.setDaemon(true);
		rejectTelemetryThread.start();
	}

	/**
	 * Reads the version straight from the map, so a null manifest map throws here.
	 */
	private String getImplementationVersion(Map<String, String> manifestDetails) {
		return manifestDetails.get("Implementation-Version");
	}

	@Override
	public void pushTelemetryData() throws Exception {
		// The upload thread is named "TelemetryDataPusher" and is a daemon.
		Thread pushTelemetryDataThread = new Thread(new Runnable() {
			public void run() {
				try {
					// Locking on the interface class lets only one build-and-upload pass run at a
					// time across all instances in this class loader.
					synchronized (SecurityService.class) {
						// Writes a new data file first; this also creates the folder, so listFiles
						// below has a directory to read.
						makeTelemetryFile();
						// Every pending .json file is uploaded, including ones left by earlier
						// failed passes; the marker files do not match the suffix.
						for (File dataFile : TELEMETRY_FOLDER.listFiles()) {
							if (dataFile.getName().endsWith(".json")) {
								// Each file goes to its own URL: the configured telemetry URL, a
								// slash, and the URL-encoded file name.
								URL url = new URI(getGlobalConfig().getTelemetryURL() + "/" + URLEncoder.encodeQuietly(dataFile.getName())).toURL();
								HttpClient httpClient = HttpClientBuilder.create().build();
								HttpPut putRequest = new HttpPut(url.toURI());
								FileEntity entity = new FileEntity(dataFile, ContentType.APPLICATION_JSON);
								putRequest.setEntity(entity);
								log.debug("Pushing file [" + dataFile + "] to URL [" + url + "].");
								HttpResponse response = httpClient.execute(putRequest);
								InputStream responseOutput = response.getEntity().getContent();
								int status = response.getStatusLine().getStatusCode();
								log.debug("Response status: " + status);
								// Any status of 300 or above throws, ending the pass, so that file
								// and any later ones stay on disk for the next push.
								if (status >= 300) {
									throw new Exception(
											response.getStatusLine().toString() + "\n" + "Error pushing file on URL [" + url + "]\nCause: " + FileServices
													.streamToString(responseOutput));
								}
								// A file is deleted only after its upload succeeds.
								FileServices.delete(dataFile);
							}
						}
					}
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}
		}, "TelemetryDataPusher");
		pushTelemetryDataThread.setDaemon(true);
		pushTelemetryDataThread.start();
	}

	private void makeTelemetryFile() throws Exception {
		Date now = new Date();

		TELEMETRY_FOLDER.mkdirs();
		// The name starts with the creation time in milliseconds and a dash, and createTempFile
		// adds a unique part before ".json", so each call makes a new file.
		File dataFile = File.createTempFile(now.getTime() + "-", ".json", TELEMETRY_FOLDER);

		JSONObject root = new JSONObject();
		root.put("Timestamp", TIMESTAMP_FORMAT.format(now));

		JSONObject systemInfo = getSystemInfo();
		root.put("System Information", systemInfo);

		JSONArray licensesInfo = getLicensesInfo();
		root.put("Installed Licenses", licensesInfo);

		JSONObject statisticsInfo = getStatisticsInfo();
		root.put("Usage Statistics", statisticsInfo);

		// Written as JSON indented by four spaces per level.
		FileUtils.write(dataFile, root.toString(4), Charset.defaultCharset());
		if (log.isDebugEnabled()) {
			try {
				log.debug(FileUtils.readFileToString(dataFile, Charset.defaultCharset()));
			} catch (Exception e) {
				log.warn(e.getMessage(), e);
			}
		}
		log.debug("Telemetry file created: " + dataFile);
	}

	/**
	 * One JSON object per license entry, built from element 2 with the same positions and the same
	 * status ladder as getLicenseInfo, but without colours or HTML.
	 */
	private JSONArray getLicensesInfo() throws Exception, JSONException {
		JSONArray licensesInfo = new JSONArray();
		Collection<?> collection = (Collection<?>) LicenseManager.getInstance().longInfo();
		if (CollectionUtils.isNotEmpty(collection)) {
			for (Object row : collection) {
				JSONObject licenseInfo = new JSONObject();
				List<?> moduleInfo = (List<?>) ((List<?>) row).get(2);
				licenseInfo.put("License Key", moduleInfo.get(0).toString());
				Date expirationDate = (Date) moduleInfo.get(1);
				String status = "ACTIVE";
				Calendar cal = Calendar.getInstance();
				if (cal.getTime().after(expirationDate)) {
					status = "EXPIRED";
				} else {
					cal = Calendar.getInstance();
					cal.add(Calendar.DAY_OF_YEAR, 2);
					if (cal.getTime().after(expirationDate)) {
						status = "CLOSE TO EXPIRE";
					} else {
						cal = Calendar.getInstance();
						cal.add(Calendar.MONTH, 1);
						if (cal.getTime().after(expirationDate)) {
							status = "ABOUT TO EXPIRE";
						}
					}
				}
				licenseInfo.put("License Type", moduleInfo.get(4).toString());
				licenseInfo.put("Allowed Nodes", moduleInfo.get(5).toString());
				licenseInfo.put("Expires On", TIMESTAMP_FORMAT.format(expirationDate));
				licenseInfo.put("Status", status);
				licensesInfo.put(licenseInfo);
			}
		}
		return licensesInfo;
	}

	/**
	 * Builds a smaller system summary than the display version, adding the JVM properties and a
	 * geo-location object parsed from the text OsUtils returns.
	 */
	private JSONObject getSystemInfo() throws JSONException {
		JSONObject systemInfo = new JSONObject();

		// Reads the manifest through this class's own class loader, since no manifest map is
		// passed in on the upload thread.
		Map<String, String> manifestDetails = ManifestUtil.getManifestDetails(this.getClass().getClassLoader());
		if (manifestDetails != null && StringUtils.isNotBlank(manifestDetails.get("Implementation-Version"))) {
			systemInfo.put("RapidDeploy Version", manifestDetails.get("Implementation-Version"));
		} else {
			systemInfo.put("RapidDeploy Version", "Not Available");
		}
		systemInfo.put("Java Version", OsUtils.getJavaVersion());
		systemInfo.put("Java Vendor", OsUtils.getJavaVendor());
		systemInfo.put("Java VM Version", System.getProperty("java.vm.version"));
		systemInfo.put("Java VM Name", System.getProperty("java.vm.name"));
		systemInfo.put("Java VM Vendor", System.getProperty("java.vm.vendor"));
		systemInfo.put("Os Arch", OsUtils.getOsArch());
		systemInfo.put("Os Name", OsUtils.getOsName());
		systemInfo.put("Os Version", OsUtils.getOsVersion());
		try {
			systemInfo.put("Storage Available Space",
					com.jalvilia.rapiddeploy.utilities.lang.StringUtils.readableFileSize(OsUtils.getStorageAvailableSpace()));
			systemInfo.put("Storage Total Space",
					com.jalvilia.rapiddeploy.utilities.lang.StringUtils.readableFileSize(OsUtils.getStorageTotalSpace()));
		} catch (IOException e) {
			systemInfo.put("Storage Available Space", "Not Available");
			systemInfo.put("Storage Total Space", "Not Available");
		}
		try {
			// A geo-location that cannot be fetched or parsed as JSON becomes a placeholder string
			// rather than ending the telemetry build.
			systemInfo.put("Geo Location", new JSONObject(OsUtils.getJSONGeoLocation()));
		} catch (Exception e) {
			systemInfo.put("Geo Location", "Not Availalble");
		}
		return systemInfo;
	}

	private JSONObject getStatisticsInfo() throws JSONException {
		JSONObject statisticsInfo = new JSONObject();
		JSONObject overallStats = new JSONObject();

		// Overall counts come straight from the repositories; role, project-group and
		// environment-type sizes come from the stored Security model.
		overallStats.put("Projects", projectRepository.countAll());
		overallStats.put("Servers", serverRepository.countAll());
		overallStats.put("Environments", environmentRepository.countAll());
		overallStats.put("Libraries", resourceService.getResourceList().getResources().size());
		overallStats.put("Jobs", jobRequestRepository.countAll());
		overallStats.put("JobPlans", jobPlanRepository.countAll());
		overallStats.put("Approvals", approvalRepository.countAll());
		overallStats.put("Events", eventRecordRepository.countAll());

		Security security = securityRepository.loadSecurity();
		overallStats.put("Security Groups", groupRepository.countAll());
		overallStats.put("Security Users", userDetailRepository.countAll());
		overallStats.put("Security Groups", groupRepository.countAll());
		overallStats.put("Security Roles", security.getRoles().size());
		overallStats.put("Project Gropus", security.getProjectGroups().size());
		overallStats.put("Environments", security.getEnvTypes().size());

		statisticsInfo.put("Overall Stats", overallStats);

		// An empty ChartFilter, so the figures cover every project.
		ChartFilter appliedFilter = new ChartFilter();
		Calendar cal = Calendar.getInstance();

		JSONObject lastMonthStats = new JSONObject();
		// The calendar now points one month back. Each chart call gets its own clone, so nothing
		// the chart service does to its calendar moves the shared one.
		cal.add(Calendar.MONTH, -1);

		lastMonthStats.put("Succesfull Execution",
				roundDecimals(chartService.getPercentageOfSuccessProjectJobs((Calendar) cal.clone(), appliedFilter)) + "%");

		// The first three entries are taken as max, min and average, as the labels below show; the
		// list needs at least three entries.
		List<Map.Entry<String, Double>> times = chartService.getSuccessProjectJobTimes((Calendar) cal.clone(), appliedFilter);
		JSONObject executionTime = new JSONObject();
		executionTime.put("Max Secs", roundDecimals(times.get(0).getValue()));
		executionTime.put("Min Secs", roundDecimals(times.get(1).getValue()));
		executionTime.put("Avg Secs", roundDecimals(times.get(2).getValue()));
		lastMonthStats.put("Execution Time", executionTime);

		JSONObject jobsByStatus = new JSONObject();
		for (Map.Entry<String, Long> entry : chartService.getCountOfFinishedJobs((Calendar) cal.clone(), appliedFilter)) {
			jobsByStatus.put(entry.getKey(), entry.getValue());
		}
		lastMonthStats.put("Jobs by Status", jobsByStatus);

		JSONObject requestedJobs = new JSONObject();
		requestedJobs.put("Approved", chartService.getCountOfApprovedJobs((Calendar) cal.clone(), appliedFilter));
		requestedJobs.put("Rejected", chartService.getCountOfRejectedJobs((Calendar) cal.clone(), appliedFilter));
		lastMonthStats.put("Requested Jobs", requestedJobs);
		statisticsInfo.put("Last Month Stats", lastMonthStats);

		// Five more months back gives a start six months before now for the monthly series.
		cal.add(Calendar.MONTH, -5);

		JSONObject last6MonthsStats = new JSONObject();
		JSONObject jobsByMonth = new JSONObject();
		for (Map.Entry<String, Long> entry : chartService.getMonthlyCountOfProjectJobs((Calendar) cal.clone(), appliedFilter)) {
			// Keys keep only the text after their first dash: "abc-07" becomes "07".
			jobsByMonth.put(entry.getKey().substring(entry.getKey().indexOf("-") + 1), entry.getValue());
		}
		last6MonthsStats.put("Jobs By Month", jobsByMonth);

		JSONObject avgTimeByMonth = new JSONObject();
		for (Map.Entry<String, Double> entry : chartService.getMonthlyAverageTimeOfCompletedProjectJobs((Calendar) cal.clone(), appliedFilter)) {
			avgTimeByMonth.put(entry.getKey().substring(entry.getKey().indexOf("-") + 1), roundDecimals(entry.getValue()));
		}
		last6MonthsStats.put("Average Time By Month", avgTimeByMonth);

		JSONObject approvedByMonth = new JSONObject();
		for (Map.Entry<String, Long> entry : chartService.getMonthlyApprovedCountOfJobs((Calendar) cal.clone(), appliedFilter)) {
			approvedByMonth.put(entry.getKey().substring(entry.getKey().indexOf("-") + 1), entry.getValue());
		}
		last6MonthsStats.put("Approved Jobs By Month", approvedByMonth);

		statisticsInfo.put("Last 6 Months Stats", last6MonthsStats);

		return statisticsInfo;
	}

	/**
	 * Rounds to two decimals: 3.14159 becomes 314.159, rounds to 314, and gives 3.14. A null value
	 * becomes 0.0.
	 */
	private Double roundDecimals(Number value) {
		if (value != null) {
			return Math.round(value.doubleValue() * 100.0) / 100.0;
		}
		return 0d;
	}

	@Override
	public List<Message> doBackup(UserDetail user, String targetPath) throws RapidDeployException {
		if (log.isDebugEnabled()) log.debug("doBackup");
		// Only a super user may back up; anyone else gets an UnauthorizedUserException instead of
		// an error message.
		if (!isSuperUser(user.getUsername())) {
			throw new UnauthorizedUserException("User [" + user.getUsername() + "] is not authorized for backup operation.");
		}

		List<Message> msgs = new ArrayList<>();
		try {
			File targetFolder = new File(targetPath);
			// A missing target folder is created; the method stops with a message only when that
			// creation fails.
			if (!targetFolder.exists() && !targetFolder.mkdirs()) {
				msgs.add(new Message(Severity.ERROR, "Backup RapidDeploy", "ERROR: Target Path [" + targetPath + "] does not exist and cannot be created."));
				return msgs;
			}
			if (!targetFolder.isDirectory()) {
				msgs.add(new Message(Severity.ERROR, "Backup RapidDeploy", "ERROR: Target Path [" + targetPath + "] is not a directory."));
				return msgs;
			}

			// The backup runs later as a system job; here it is only created and requested, and
			// the reply carries the job id. The cast expects the factory to return a
			// SystemJobHandler for a SystemJobRequest.
			SystemJobHandler job = (SystemJobHandler) jobHandlerFactory.create(new SystemJobRequest(user.getUsername(), SystemOperationType.BACKUP_RD, targetPath));
			job.request();
			if (log.isDebugEnabled())
				log.debug("Job Requested for doing backup of RapidDeploy to path [" + targetFolder.getAbsolutePath() + "], Job ID: " + job.getJobRequestId());
			msgs.add(new Message(Severity.INFO, "Backup RapidDeploy", "INFO: Job Id [" + job.getJobRequestId() + "] has been requested: " + job.getJobRequest().getDescription()));
		} catch (JobHandlerException e) {
			log.error("Backup RapidDeploy Request Failed, Msg: " + e.getMessage(), e);
			msgs.add(new Message(Severity.ERROR, "Backup RapidDeploy", "FAILURE: " + e.getMessage()));
		}
		return msgs;
	}

	@Override
	public List<Message> doRestore(UserDetail user, String sourcePath) throws RapidDeployException {
		if (log.isDebugEnabled()) log.debug("doRestore");
		// Same super-user rule as doBackup.
		if (!isSuperUser(user.getUsername())) {
			throw new UnauthorizedUserException("User [" + user.getUsername() + "] is not authorized for restore operation.");
		}

		List<Message> msgs = new ArrayList<>();
		try {
			File sourceFolder = new File(sourcePath);
			if (!sourceFolder.exists() || !sourceFolder.canRead()) {
				msgs.add(new Message(Severity.ERROR, "Restore RapidDeploy", "ERROR: Source Path [" + sourcePath + "] does not exist or cannot be read."));
				return msgs;
			}
			if (!sourceFolder.isDirectory()) {
				msgs.add(new Message(Severity.ERROR, "Restore RapidDeploy", "ERROR: Source Path [" + sourcePath + "] is not a directory."));
				return msgs;
			}

			// The folder must contain a readable rd-backup.xml before any job is requested.
			File backupFile = new File(sourceFolder.getAbsolutePath() + File.separator + "rd-backup.xml");
			if (!backupFile.exists() || !backupFile.canRead()) {
				msgs.add(new Message(Severity.ERROR, "Restore RapidDeploy", "ERROR: Backup File in Path [" + sourcePath + "] does not exist or cannot be read."));
				return msgs;
			}

			SystemJobHandler job = (SystemJobHandler) jobHandlerFactory.create(
					new SystemJobRequest(user.getUsername(), SystemOperationType.RESTORE_RD, sourceFolder.getAbsolutePath()));
			job.request();
			if (log.isDebugEnabled()) log.debug("Job Requested for restoring RapidDeploy from path [" + sourcePath + "], Job ID: " + job.getJobRequestId());
			msgs.add(
					new Message(Severity.INFO, "Restore RapidDeploy", "INFO: Job Id [" + job.getJobRequestId() + "] has been requested: " + job.getJobRequest().getDescription()));
		} catch (JobHandlerException e) {
			log.error("Restore RapidDeploy Request Failed, Msg: " + e.getMessage(), e);
			msgs.add(new Message(Severity.ERROR, "Restore RapidDeploy", "FAILURE: " + e.getMessage()));
		}
		return msgs;
	}

	@Override
	public void restoreSecurity(Security security, RapidDeployLog log) {
		// A null model does nothing. Otherwise roles, environment types and project groups replace
		// the stored ones wholesale; the file is written and then reloaded, with progress sent to
		// the supplied job log rather than the class logger.
		if (security != null) {
			Security loadedSecurity = securityRepository.loadSecurity();
			loadedSecurity.setRoles(security.getRoles());
			log.logMessage(new Message(Severity.INFO, "Restore Security", "Security Roles were restored."));
			loadedSecurity.setEnvTypes(security.getEnvTypes());
			log.logMessage(new Message(Severity.INFO, "Restore Security", "Environments were restored"));
			loadedSecurity.setProjectGroups(security.getProjectGroups());
			log.logMessage(new Message(Severity.INFO, "Restore Security", "Project Groups were restored."));
			loadedSecurity.writeFile();
			log.logMessage(new Message(Severity.INFO, "Restore Security", "Security was saved."));
			reloadCurrentUserSecurity();
			log.logMessage(new Message(Severity.INFO, "Restore Security", "Security was reloaded"));
		}
	}

}
