package com.jalvilia.rapiddeploy.domain.task.xjc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;

/**
 * Root of a project's orchestration file: the run parameters, the e-mail settings, the tasks and the
 * failure branches.
 */
@XmlRootElement(name = "batchDefinition")
@XmlType(propOrder = {"mvParameters", "mvEmail", "mvTasks", "mvFailureBranches"})
public class MvBatchDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Key of the batch definition among the job parameters handed to a running task. */
    public static final String ID = "MvBatchDefinition";

    // Missing elements keep these empty defaults, so runBatch can call getMvTasks().getTask()
    // without a null check.
    @XmlElement(name = "parameters")
    private MvParameters mvParameters = new MvParameters();

    // Has no default: null when the file has no email element.
    @XmlElement(name = "email")
    private MvEmail mvEmail;

    @XmlElement(name = "tasks")
    private MvTasks mvTasks = new MvTasks();

    // Branches are failureBranch elements inside a failureBranches wrapper. Without the wrapper
    // the list stays empty.
    @XmlElementWrapper(name = "failureBranches")
    @XmlElement(name = "failureBranch")
    private List<MvFailureBranch> mvFailureBranches = new ArrayList<>();

    public MvParameters getMvParameters() {
        return mvParameters;
    }

    public void setMvEmail(MvEmail mvEmail) {
        this.mvEmail = mvEmail;
    }

    public MvTasks getMvTasks() {
        return mvTasks;
    }

    public List<MvFailureBranch> getMvFailureBranches() {
        return mvFailureBranches;
    }

    /** The run parameters of the orchestration. */
    @XmlType(name = "", propOrder = {"enableEmail", "jobId", "serverUrl", "log4j"})
    public static class MvParameters implements Serializable {

        private static final long serialVersionUID = 1L;

        private String enableEmail;

        // Null when the element is absent.
        private Integer jobId;

        private String serverUrl;

        // Maps the log4j element, e.g. <log4j category="...">./file</log4j>.
        private MvLog4j log4j;

        public String getEnableEmail() {
            return enableEmail;
        }

        public void setJobId(Integer jobId) {
            this.jobId = jobId;
        }

        public void setServerUrl(String serverUrl) {
            this.serverUrl = serverUrl;
        }
    }

    /** The log file of a deployment run and its log4j category: {@code <log4j category="...">./file</log4j>}. */
    @XmlType(name = "")
    public static class MvLog4j implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * The category comes from the attribute and the file from the element's text.
         */
        @XmlAttribute
        private String category;

        @XmlValue
        private String file;
    }

    /** Who is told by e-mail of the end of a deployment run. */
    @XmlType(name = "", propOrder = {"recipient", "subject"})
    public static class MvEmail implements Serializable {

        private static final long serialVersionUID = 1L;

        // Each recipient element adds one address; the list is empty when there are none.
        private List<String> recipient = new ArrayList<>();

        private String subject;
    }

    /** The tasks of the orchestration, in running order. */
    @XmlType(name = "")
    public static class MvTasks implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Task elements sit directly under tasks, and the list keeps their file order.
         */
        @XmlElement(name = "task")
        private List<MvTask> task = new ArrayList<>();

        public List<MvTask> getTask() {
            return task;
        }
    }
}
