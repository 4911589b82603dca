/*
 * STAND-IN for a real report plugin (see README.md, "Stand-ins (stubs/)").
 * A real report plugin fills report templates (Jasper and the like) from the database and renders them as PDF,
 * XLS, HTML...; no such plugin can be had here. This one computes its one report for real, with JPQL on the
 * stored entities: the deployment jobs requested in a period (from and to dates, whole days, optionally of one
 * project), as CSV bytes, one line per job.
 */
package com.jalvilia.rapiddeploy.plugins.report.local;

import com.jalvilia.rapiddeploy.domain.job.DeploymentJobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.service.report.AbstractReportHandler;

import jakarta.persistence.EntityManager;
import jakarta.persistence.TypedQuery;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * Local report stand-in: the deployment jobs of a period as CSV. The report's parameters are read from its data
 * (the fields of the selected template), so it maps them to no data object.
 */
public class LocalReportHandler extends AbstractReportHandler<Object> {

    private static final long serialVersionUID = 1L;

    public static final String PLUGIN_NAME = "Local Reports (v1.0.0)";
    public static final String DEPLOYMENTS = "Deployments";

    private static final String CSV = "csv";
    private static final String HEADER = "Id,Project,Server,Host,Installation,Version,Status,User,Requested,Started,Ended";

    @Override
    public String getPluginName() {
        return PLUGIN_NAME;
    }

    @Override
    public PluginType getPluginType() {
        return PluginType.report;
    }

    @Override
    public String getPluginVersion() {
        return "1.0.0";
    }

    /**
     * @return the report that the data selects (template, format, parameters of the template), as CSV bytes
     */
    @Override
    public byte[] generateReport(EntityManager entityManager, PluginData data) {
        setPluginDataNoMapping(data);
        if (!CSV.equals(getSelectedReportFormat())) {
            throw new RapidDeployException("The report format [" + getSelectedReportFormat() + "] is not supported: "
                    + PLUGIN_NAME + " writes " + CSV + ".");
        }
        if (!DEPLOYMENTS.equals(getSelectedReportTemplateName())) {
            throw new RapidDeployException("The report [" + getSelectedReportTemplateName() + "] does not exist in " + PLUGIN_NAME + ".");
        }
        Map<String, Object> parameters = getSelectedReportParameters();
        if (!(parameters.get("fromDate") instanceof Date) || !(parameters.get("toDate") instanceof Date)) {
            throw new RapidDeployException("The report [" + DEPLOYMENTS + "] needs the dates fromDate and toDate (dd-MM-yyyy).");
        }
        String project = (String) parameters.get("projectName");
        TypedQuery<DeploymentJobRequest> query = entityManager.createQuery("select r from DeploymentJobRequest r"
                + " where r.requestDate >= :from and r.requestDate < :to"
                + (StringUtils.isBlank(project) ? "" : " and r.projectName = :project")
                + " order by r.requestDate, r.id", DeploymentJobRequest.class)
                .setParameter("from", parameters.get("fromDate"))
                .setParameter("to", DateUtils.addDays((Date) parameters.get("toDate"), 1));
        if (StringUtils.isNotBlank(project)) {
            query.setParameter("project", project.trim());
        }
        StringBuilder csv = new StringBuilder(HEADER).append("\r\n");
        for (DeploymentJobRequest job : query.getResultList()) {
            Object[] values = { job.getId(), job.getProjectName(), job.getServerDisplayName(), job.getServerHostName(),
                    job.getEnvironmentName(), job.getVersion(), JobStatus.getDisplayText(job.getStatus()), job.getUserName(),
                    format(job.getRequestDate()), format(job.getStartDate()), format(job.getEndDate()) };
            for (int i = 0; i < values.length; i++) {
                csv.append(i > 0 ? "," : "").append(csvValue(values[i]));
            }
            csv.append("\r\n");
        }
        return csv.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String format(Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    private static String csvValue(Object value) {
        String text = value == null ? "" : value.toString();
        return StringUtils.containsAny(text, ",\"\r\n") ? "\"" + text.replace("\"", "\"\"") + "\"" : text;
    }
}
