/*
 * Base class for report plugins. It rejects every init variant that takes a project, environment,
 * server or resource, so a report handler works only from its plugin data. It reads the
 * reportFormat and reportTemplate fields from that data. It also builds a typed parameter map from
 * the fields that belong to the selected template. Each lookup scans the field list and stops at
 * the first field with the matching key, throwing RapidDeployException when none exists.
 */
package com.jalvilia.rapiddeploy.service.report;

import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.plugin.DynamicField;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginReport;
import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.service.plugin.AbstractPluginHandler;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractReportHandler<T> extends AbstractPluginHandler<T> implements IPluginReport {

    private static final long serialVersionUID = 4274065705545281614L;
    private static final Log log = LogFactory.getLog(AbstractReportHandler.class);

    /**
     * Each of these context-specific init overloads throws unconditionally; ReportHandlerFactory
     * calls the no-argument init instead.
     */
    public void init(final Environment environment) {
        throw new RuntimeException("Cannot specify an environment for reporting plugins");
    }

    @Override
    public void init(final Project project) {
        throw new RuntimeException("Cannot specify an project for reporting plugins");
    }

    public void init(final Project project, final Environment environment) {
        throw new RuntimeException("Cannot specify a project and environment for reporting plugins");
    }

    @Override
    public void init(final Server server) {
        throw new RuntimeException("Cannot specify a server for reporting plugins");
    }

    @Override
    public void init(final Resource resource) {
        throw new RuntimeException("Cannot specify a resource for reporting plugins");
    }

    public String[] getAllSupportedReportFormats() {
        for (DynamicField dynamicField : getPluginData().getFields()) {
            if ("reportFormat".equals(dynamicField.getFieldKey())) {
                // The choice list is split on commas without trimming, so "pdf, csv" yields "pdf"
                // and " csv".
                return dynamicField.getListOfChoices().split(",");
            }
        }
        throw new RapidDeployException("The ui-plugin.xml file for this report plugin is not well formed and does not contain "
                + "the field with the key named: reportFormat typical values are [pdf,csv,xls,xml,html]");
    }

    public String getSelectedReportFormat() {
        return getSelectedReportFormat(getPluginData());
    }

    /**
     * Static, so callers holding only PluginData can read the selection without a handler
     * instance; the instance method delegates here.
     */
    public static String getSelectedReportFormat(PluginData data) {
        for (DynamicField dynamicField : data.getFields()) {
            if ("reportFormat".equals(dynamicField.getFieldKey())) {
                return dynamicField.getFieldValue();
            }
        }
        throw new RapidDeployException("The ui-plugin.xml file for this report plugin is not well formed and does not contain "
                + "the field with the key named: reportFormat typical values are [pdf,csv,xls,xml,html]");
    }

    public String[] getAllReportTemplateNames() {
        for (DynamicField dynamicField : getPluginData().getFields()) {
            if ("reportTemplate".equals(dynamicField.getFieldKey())) {
                return dynamicField.getListOfChoices().split(",");
            }
        }
        throw new RapidDeployException("The ui-plugin.xml file for this report plugin is not well formed and does not contain "
                + "the field with the key named: reportTemplate");
    }

    public static String getSelectedReportTemplateName(PluginData data) {
        for (DynamicField dynamicField : data.getFields()) {
            if ("reportTemplate".equals(dynamicField.getFieldKey())) {
                return dynamicField.getFieldValue();
            }
        }
        throw new RapidDeployException("The ui-plugin.xml file for this report plugin is not well formed and does not contain "
                + "the field with the key named: reportTemplate");
    }

    public String getSelectedReportTemplateName() {
        return getSelectedReportTemplateName(getPluginData());
    }

    /**
     * A field is included only when its header title equals the selected template name and it is
     * not one of the two selector fields. Its value is then converted by its declared class type.
     * For example, a field under template "Summary" with type java.lang.Integer and value "30"
     * becomes Integer 30. A blank template name yields an empty map. Unlisted class types are
     * skipped silently.
     */
    public Map<String, Object> getSelectedReportParameters() {
        Map<String, Object> params = new HashMap<String, Object>();
        String reportTemplateName = getSelectedReportTemplateName();
        for (DynamicField dynamicField : getPluginData().getFields()) {
            if (StringUtils.isNotBlank(reportTemplateName) && reportTemplateName.equals(dynamicField.getHeaderTitle())
                    && !"reportFormat".equals(dynamicField.getFieldKey()) && !"reportTemplate".equals(dynamicField.getFieldKey())) {
                try {
                    if ("java.lang.String".equals(dynamicField.getClassType())) {
                        params.put(dynamicField.getFieldKey(), dynamicField.getFieldValue());
                    } else if ("java.lang.Integer".equals(dynamicField.getClassType())) {
                        params.put(dynamicField.getFieldKey(), Integer.valueOf(dynamicField.getFieldValue()));
                    } else if ("java.lang.Long".equals(dynamicField.getClassType())) {
                        params.put(dynamicField.getFieldKey(), Long.valueOf(dynamicField.getFieldValue()));
                    } else if ("java.lang.Double".equals(dynamicField.getClassType())) {
                        params.put(dynamicField.getFieldKey(), Double.valueOf(dynamicField.getFieldValue()));
                    } else if ("java.util.Date".equals(dynamicField.getClassType())) {
                        params.put(dynamicField.getFieldKey(),
                                new SimpleDateFormat("dd-MM-yyyy").parse(dynamicField.getFieldValue()));
                    } else if ("java.lang.Boolean".equals(dynamicField.getClassType())) {
                        // Boolean.valueOf does not throw; any text other than "true" in any letter
                        // case gives false.
                        params.put(dynamicField.getFieldKey(), Boolean.valueOf(dynamicField.getFieldValue()));
                    }
                } catch (Exception e) {
                    // A failed conversion drops only that field; the loop goes on and the
                    // remaining parameters are still returned.
                    log.error("Error setting report parameters for report: " + reportTemplateName, e);
                }
            }
        }
        return params;
    }

}
