/*
 * Base entity for every kind of job; all subclasses share one table, and a discriminator column of
 * up to 32 characters tells them apart. It carries the shared life-cycle data: status guarded by
 * changeStatus, requester and approver, timestamps, cron settings, parent job id, log path,
 * progress, and the serialized JobData. Static helpers give callers one way to read server, node,
 * environment, application and version across subclasses, returning null where a kind has none.
 * Subclasses supply getJobType and getDescription, which toString joins with id and status.
 */
package com.jalvilia.rapiddeploy.domain.job;

import com.jalvilia.rapiddeploy.domain.approval.Approval;
import com.jalvilia.rapiddeploy.exceptions.InvalidJobStatusException;

import jakarta.persistence.Column;
import jakarta.persistence.DiscriminatorColumn;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.Lob;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * A unit of work (deployment, promotion, package creation, pipeline, plugin or system operation):
 * requested, maybe approved, scheduled or batched behind a parent, queued, run and logged.
 */
@Entity
@Table(name = "JOB_REQUEST")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "REQUEST_TYPE", length = 32)
public abstract class JobRequest implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Assigned by the database on insert and null until the entity is persisted, so messages built
     * before that print ID[null].
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    /**
     * Stored by enum name, so renaming a JobStatus constant stops existing rows from loading;
     * every new request starts as SUBMITTED.
     */
    @Enumerated(EnumType.STRING)
    @Column(length = 32)
    private JobStatus status = JobStatus.SUBMITTED;

    private String userName;
    private String projectName;
    private String envTypeName;
    /**
     * For package-creation jobs this holds the package name; for plugin jobs getVersion(request)
     * reports the plugin version instead.
     */
    private String version;

    @Temporal(TemporalType.TIMESTAMP)
    private Date requestDate;
    @Temporal(TemporalType.TIMESTAMP)
    private Date scheduledDate;
    @Temporal(TemporalType.TIMESTAMP)
    private Date startDate;
    @Temporal(TemporalType.TIMESTAMP)
    private Date endDate;

    private String authUserName;
    @Temporal(TemporalType.TIMESTAMP)
    private Date authDate;

    /**
     * PipelineJobRequest fills this, scheduledDate and cronEndDate from its pipeline's cron
     * settings.
     */
    private String cronValue;
    @Temporal(TemporalType.TIMESTAMP)
    private Date cronEndDate;

    /**
     * A plain number column, not a JPA relation, so loading a job does not load its parent.
     */
    private Integer parentJobId;
    @Column(length = 1024)
    private String logfile;
    private Float progressValue;
    @Column(length = 4000)
    private String note;

    private boolean manualExecution;
    private Integer manualTimeout;
    private boolean continueOnTimeout;
    private boolean continueOnFailure;

    /**
     * The whole JobData graph is Java-serialized into this column; the fixed serialVersionUID
     * values let stored rows be read back after compatible class changes. A row whose column is
     * null can leave this field null, which getJobData covers.
     */
    @Lob
    private JobData jobData = new JobData();

    /**
     * Loaded together with the job through APPROVAL_ID; null when no approval is linked.
     */
    @OneToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "APPROVAL_ID")
    private Approval approval;

    /**
     * Needed by JPA to create instances when loading rows.
     */
    protected JobRequest() {
    }

    protected JobRequest(String userName) {
        this.userName = userName;
    }

    /** Kind of job, as shown to users (e.g. "Deployment"). */
    public abstract String getJobType();

    public abstract String getDescription();

    /**
     * Moves the job to the given status. A finished job keeps its status.
     *
     * @return true if the status changed
     */
    public boolean changeStatus(JobStatus newStatus) throws InvalidJobStatusException {
        if (newStatus == null) {
            throw new InvalidJobStatusException("Job ID[" + id + "]: new status is EMPTY.");
        }
        // This comes before the finished check, so re-applying the current status, even COMPLETED
        // on a COMPLETED job, returns false instead of throwing.
        if (newStatus == status) {
            return false;
        }
        // A null current status, possible after setStatus(null), counts as not finished; for
        // example, moving FAILED to EXECUTING throws here.
        if (status != null && status.isFinished()) {
            throw new InvalidJobStatusException("Job ID[" + id + "] is " + status + ", it cannot change to " + newStatus + ".");
        }
        status = newStatus;
        return true;
    }

    /**
     * Examples: ("Web", "host1") gives "Web (host1)"; ("host1", "host1") or a blank host gives
     * just the display name.
     */
    public static String createNodeName(String serverDisplayName, String serverHostName) {
        if (StringUtils.isBlank(serverHostName) || serverHostName.equals(serverDisplayName)) {
            return serverDisplayName;
        }
        return serverDisplayName + " (" + serverHostName + ")";
    }

    public static String getProjectName(JobRequest request) {
        return request != null ? request.getProjectName() : null;
    }

    public static String getEnvTypeName(JobRequest request) {
        return request != null ? request.getEnvTypeName() : null;
    }

    /**
     * Plugin jobs have only a host, so it serves as both display name and host name.
     */
    public static String getServerDisplayName(JobRequest request) {
        if (request instanceof DeploymentJobRequest) {
            return ((DeploymentJobRequest) request).getServerDisplayName();
        }
        if (request instanceof PluginJobRequest) {
            return ((PluginJobRequest) request).getHostName();
        }
        return null;
    }

    public static String getServerHostName(JobRequest request) {
        if (request instanceof DeploymentJobRequest) {
            return ((DeploymentJobRequest) request).getServerHostName();
        }
        if (request instanceof PluginJobRequest) {
            return ((PluginJobRequest) request).getHostName();
        }
        return null;
    }

    /**
     * For a plugin job both parts are the same host, so the result is that host name alone; for
     * system, promotion, package and pipeline jobs both parts are null and the result is null.
     */
    public static String getNodeName(JobRequest request) {
        return createNodeName(getServerDisplayName(request), getServerHostName(request));
    }

    /** The installation, or the operation for plugin and system jobs. */
    public static String getEnvironmentName(JobRequest request) {
        if (request instanceof DeploymentJobRequest) {
            return ((DeploymentJobRequest) request).getEnvironmentName();
        }
        if (request instanceof PluginJobRequest) {
            // String.valueOf turns a missing operation type into the text "null" rather than a
            // null result.
            return String.valueOf(((PluginJobRequest) request).getOperationType());
        }
        if (request instanceof SystemJobRequest) {
            return String.valueOf(((SystemJobRequest) request).getOperationType());
        }
        return null;
    }

    /** The configuration, or the plugin name for plugin jobs. */
    public static String getApplicationName(JobRequest request) {
        if (request instanceof DeploymentJobRequest) {
            return ((DeploymentJobRequest) request).getApplicationName();
        }
        if (request instanceof PluginJobRequest) {
            return ((PluginJobRequest) request).getPluginName();
        }
        return null;
    }

    /** The package version, or the plugin version for plugin jobs. */
    public static String getVersion(JobRequest request) {
        // Checked first so that plugin jobs report the plugin version, not the inherited version
        // field.
        if (request instanceof PluginJobRequest) {
            return ((PluginJobRequest) request).getPluginVersion();
        }
        return request != null ? request.getVersion() : null;
    }

    public String getRequestDateAsString() {
        return format(requestDate);
    }

    public String getScheduledDateAsString() {
        return format(scheduledDate);
    }

    private static String format(Date date) {
        // A new SimpleDateFormat is made per call because that class must not be shared across
        // threads; it uses the JVM's default time zone, and a null date gives an empty string.
        return date != null ? new SimpleDateFormat(DATE_FORMAT).format(date) : "";
    }

    /**
     * Returns the live set held in the job data, so changes made through it are stored with the
     * job.
     */
    public Set<JobVariable> getJobVariables() {
        return getJobData().getVariables();
    }

    public void setJobVariables(Set<JobVariable> jobVariables) {
        getJobData().setVariables(jobVariables);
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public JobStatus getStatus() {
        return status;
    }

    /**
     * Unlike changeStatus, this accepts any value, including null, and does not protect finished
     * jobs.
     */
    public void setStatus(JobStatus status) {
        this.status = status;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getEnvTypeName() {
        return envTypeName;
    }

    public void setEnvTypeName(String envTypeName) {
        this.envTypeName = envTypeName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Date getRequestDate() {
        return requestDate;
    }

    public void setRequestDate(Date requestDate) {
        this.requestDate = requestDate;
    }

    public Date getScheduledDate() {
        return scheduledDate;
    }

    public void setScheduledDate(Date scheduledDate) {
        this.scheduledDate = scheduledDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getAuthUserName() {
        return authUserName;
    }

    public void setAuthUserName(String authUserName) {
        this.authUserName = authUserName;
    }

    public Date getAuthDate() {
        return authDate;
    }

    public void setAuthDate(Date authDate) {
        this.authDate = authDate;
    }

    public String getCronValue() {
        return cronValue;
    }

    public void setCronValue(String cronValue) {
        this.cronValue = cronValue;
    }

    public Date getCronEndDate() {
        return cronEndDate;
    }

    public void setCronEndDate(Date cronEndDate) {
        this.cronEndDate = cronEndDate;
    }

    public Integer getParentJobId() {
        return parentJobId;
    }

    public void setParentJobId(Integer parentJobId) {
        this.parentJobId = parentJobId;
    }

    public String getLogfile() {
        return logfile;
    }

    public void setLogfile(String logfile) {
        this.logfile = logfile;
    }

    public Float getProgressValue() {
        return progressValue;
    }

    public void setProgressValue(Float progressValue) {
        this.progressValue = progressValue;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public boolean isManualExecution() {
        return manualExecution;
    }

    public void setManualExecution(boolean manualExecution) {
        this.manualExecution = manualExecution;
    }

    public Integer getManualTimeout() {
        return manualTimeout;
    }

    public void setManualTimeout(Integer manualTimeout) {
        this.manualTimeout = manualTimeout;
    }

    public boolean isContinueOnTimeout() {
        return continueOnTimeout;
    }

    public void setContinueOnTimeout(boolean continueOnTimeout) {
        this.continueOnTimeout = continueOnTimeout;
    }

    public boolean isContinueOnFailure() {
        return continueOnFailure;
    }

    public void setContinueOnFailure(boolean continueOnFailure) {
        this.continueOnFailure = continueOnFailure;
    }

    /**
     * Creates the job data on first use, so callers such as getJobVariables never get null even
     * when the loaded column was empty.
     */
    public JobData getJobData() {
        if (jobData == null) {
            jobData = new JobData();
        }
        return jobData;
    }

    public void setJobData(JobData jobData) {
        this.jobData = jobData;
    }

    public Approval getApproval() {
        return approval;
    }

    public void setApproval(Approval approval) {
        this.approval = approval;
    }

    @Override
    public String toString() {
        // Prints the enum name, not the display text; for example, "Promotion Job ID[7] COMPLETED:
        // Promotion of project [p] version [1.0]".
        return getJobType() + " Job ID[" + id + "] " + status + ": " + getDescription();
    }
}
