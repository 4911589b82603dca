/*
 * Base class for template plugins. It reads key/value pairs from properties text, moves literal
 * values into the project's data dictionary and writes the resulting references into the project's
 * orchestration XML. A caller runs init(Project, Environment) to set the context and empty the two
 * pending lists. It then feeds data through populateEnvironmentData for variables and
 * populateConfigData for properties. Finally, getOrchestrationStream or attachOrchestrationConfig
 * reads the orchestration file and inserts the collected entries into the first task whose
 * metadata enables properties. The lists are instance state, so data fed between two init calls
 * accumulates, and a repeated key keeps its first value.
 */
package com.jalvilia.rapiddeploy.service.plugin.template;

import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.orchestration.BatchDefinition;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginTemplate;
import com.jalvilia.rapiddeploy.domain.task.Task;
import com.jalvilia.rapiddeploy.domain.task.Tasks;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvEntry;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvEntryType;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTask;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DataDictionary;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DictionaryEntry;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.EntryType;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.service.plugin.AbstractPluginHandler;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.xml.XMLUtils;
import com.jalvilia.rapiddeploy.utilities.xml.XmlFormatter;

import jakarta.inject.Named;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Named(value = "abstractTemplateHandler")
public abstract class AbstractTemplateHandler<T> extends AbstractPluginHandler<T>
        implements IPluginTemplate {

    private static final Log log = LogFactory.getLog(AbstractTemplateHandler.class);

    private static final long serialVersionUID = 3777756693623701872L;

    /**
     * The start and end delimiters are read from configuration once, at class load. They wrap
     * dictionary keys, and a value containing the start delimiter is treated as an existing
     * dictionary reference.
     */
    private static final String startDelim = PropertyCache.getProperty("data.dictionary.delim.start");

    private static final String endDelim = PropertyCache.getProperty("data.dictionary.delim.end");

    /**
     * Platform line separator, exposed to subclasses.
     */
    protected static final String newline = System.getProperty("line.separator");

    /**
     * Pending variables that become VARIABLE entries in the orchestration task. Keys are unique
     * and the first value wins. init(Project, Environment) clears the list.
     */
    private final List<EnvironmentProperty> environmentVariables = new ArrayList<>();

    /**
     * Pending config properties that become PROPERTY entries, kept under the same rules as
     * environmentVariables.
     */
    private final List<EnvironmentProperty> configProperties = new ArrayList<>();

    public void init(Environment environment) {
        throw new RuntimeException("Cannot specify an environment for template plugins");
    }

    @Override
    public void init(Project project) {
        throw new RuntimeException("Cannot specify a project for template plugins");
    }

    /**
     * This is the only init overload that works, and it must run before any populate call.
     * Clearing both lists stops entries from an earlier run reaching the next orchestration.
     */
    public void init(Project project, Environment environment) {
        super.init();
        super.setProject(project);
        super.setEnvironment(environment);
        environmentVariables.clear();
        configProperties.clear();
    }

    @Override
    public void init(Server server) {
        throw new RuntimeException("Cannot specify a server for template plugins");
    }

    @Override
    public void init(Resource resource) {
        throw new RuntimeException("Cannot specify a resource for template plugins");
    }

    /**
     * Does nothing without a project or a map. The map gets a fresh stream over the modified
     * content keyed by the orchestration file, and an existing entry for that file is replaced.
     * The file on disk is only read, never rewritten.
     */
    protected void attachOrchestrationConfig(Map<File, InputStream> configuration) throws IOException {
        if (getProject() != null && configuration != null) {
            configuration.put(ProjectFilesHelper.getOrchestrationFile(getProject()), getOrchestrationStream());
        }
    }

    /**
     * Reads the project orchestration file and injects the collected variables and properties into it.
     */
    protected InputStream getOrchestrationStream() throws IOException {
        if (getProject() != null) {
            File orchestrationFile = ProjectFilesHelper.getOrchestrationFile(getProject());
            StringBuffer orchestrationData = new StringBuffer();
            // The file is read with the platform default charset, which the later getBytes and new
            // String calls also use. Variables are inserted before properties, and each pass
            // parses and reformats the whole XML again.
            orchestrationData.append(FileUtils.readFileToString(orchestrationFile, Charset.defaultCharset()));
            populateTaskVariables(orchestrationData);
            populateTaskProperties(orchestrationData);
            return FileServices.stringToStream(orchestrationData.toString());
        }
        return null;
    }

    /**
     * Stores the value in the project data dictionary and returns the dictionary key that refers to it.
     */
    protected String populateDictionaryData(String key, String value, String fieldConcatenator) {
        if (getProject() != null) {
            DataDictionary dictionary = ProjectFilesHelper.loadDictionaryQuietly(getProject());
            String entryKey = StringUtils.isNotBlank(fieldConcatenator)
                    ? startDelim + key + fieldConcatenator + endDelim
                    : startDelim + key + endDelim;
            DictionaryEntry entry = dictionary.getEntry(entryKey);
            if (entry == null) {
                entry = dictionary.addEntry(entryKey, value, EntryType.STRING, false, null);
            }
            if (!Strings.CS.equals(entry.getValue(), value)) {
                entry.setValue(value);
            }
            dictionary.writeFile();
            return entryKey;
        }
        return key;
    }

    protected void populateEnvironmentData(String envData) {
        populateEnvironmentData(new ByteArrayInputStream(envData.getBytes()), null);
    }

    protected void populateEnvironmentData(String envData, String fieldConcatenator) {
        populateEnvironmentData(new ByteArrayInputStream(envData.getBytes()), fieldConcatenator);
    }

    protected void populateEnvironmentData(InputStream envIS) {
        populateEnvironmentData(envIS, null);
    }

    /**
     * The stream is parsed as java.util.Properties, and keys are visited in hash order, not file
     * order. For example, "host=db1" stores db1 in the dictionary under VAR_host and records host
     * as a reference to it. Any exception is logged and ends the loop, but entries added before it
     * remain. The stream is always closed, including one passed in by the caller.
     */
    protected void populateEnvironmentData(InputStream envIS, String fieldConcatenator) {
        try {
            Properties properties = new Properties();
            properties.load(envIS);
            for (Object key : properties.keySet()) {
                String value = properties.getProperty(key.toString());
                if (value != null) {
                    // values that are not already dictionary references are moved to the dictionary
                    if (!value.trim().contains(startDelim)) {
                        addEnvironmentVariable(new EnvironmentProperty(key.toString(),
                                populateDictionaryData("VAR_" + key.toString(), value, fieldConcatenator)));
                        continue;
                    }
                    addEnvironmentVariable(new EnvironmentProperty(key.toString(), value));
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return;
        } finally {
            IOUtils.closeQuietly(envIS);
        }
    }

    /**
     * Keys are compared case-sensitively, and a later value for a known key is dropped. The
     * dictionary was already updated before this check, though. So feeding host=db2 after host=db1
     * with the same concatenator keeps the first reference, but the dictionary entry it points to
     * now holds db2.
     */
    private void addEnvironmentVariable(EnvironmentProperty prop) {
        if (prop != null && environmentVariables != null) {
            boolean found = false;
            for (EnvironmentProperty thisProp : environmentVariables) {
                if (thisProp.getKey().equals(prop.getKey())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                environmentVariables.add(prop);
            }
            return;
        }
    }

    /**
     * Does nothing when no variables are pending, and only warns when the orchestration text is
     * blank. The buffer is replaced only if the rewrite produced output. Since populateTaskEntries
     * logs and writes nothing on failure, a parse error leaves the original text untouched.
     */
    protected void populateTaskVariables(StringBuffer orchestrationData) {
        if (CollectionUtils.isEmpty(environmentVariables)) {
            log.debug("populateEnvironmentVariables: No properties to populate.");
            return;
        }
        if (orchestrationData != null && !StringUtils.isBlank(orchestrationData.toString())) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                MvEntryType type = MvEntryType.VARIABLE;
                populateTaskEntries(new ByteArrayInputStream(orchestrationData.toString().getBytes()), out,
                        environmentVariables, type);
                if (out.size() > 0) {
                    orchestrationData.setLength(0);
                    orchestrationData.append(new String(out.toByteArray()));
                }
            } finally {
                IOUtils.closeQuietly(out);
            }
            return;
        }
        log.warn("populateEnvironmentVariables: Orchestration Data is EMPTY!");
    }

    protected void populateConfigData(String confData) {
        populateConfigData(new ByteArrayInputStream(confData.getBytes()), null);
    }

    protected void populateConfigData(String confData, String fieldConcatenator) {
        populateConfigData(new ByteArrayInputStream(confData.getBytes()), fieldConcatenator);
    }

    protected void populateConfigData(InputStream confIS) {
        populateConfigData(confIS, null);
    }

    /**
     * Same flow as populateEnvironmentData, but values are stored under "CONF_" + key and
     * collected as config properties.
     */
    protected void populateConfigData(InputStream confIS, String fieldConcatenator) {
        try {
            Properties properties = new Properties();
            properties.load(confIS);
            for (Object key : properties.keySet()) {
                String value = properties.getProperty(key.toString());
                if (value != null) {
                    // values that are not already dictionary references are moved to the dictionary
                    if (!value.trim().contains(startDelim)) {
                        addEnvironmentProperty(new EnvironmentProperty(key.toString(),
                                populateDictionaryData("CONF_" + key.toString(), value, fieldConcatenator)));
                        continue;
                    }
                    addEnvironmentProperty(new EnvironmentProperty(key.toString(), value));
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return;
        } finally {
            IOUtils.closeQuietly(confIS);
        }
    }

    /**
     * Same first-key-wins rule as addEnvironmentVariable, applied to configProperties.
     */
    private void addEnvironmentProperty(EnvironmentProperty prop) {
        if (prop != null && configProperties != null) {
            boolean found = false;
            for (EnvironmentProperty thisProp : configProperties) {
                if (thisProp.getKey().equals(prop.getKey())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                configProperties.add(prop);
            }
            return;
        }
    }

    /**
     * Same steps as populateTaskVariables, but the pending config properties are inserted as
     * PROPERTY entries.
     */
    protected void populateTaskProperties(StringBuffer orchestrationData) {
        if (CollectionUtils.isEmpty(configProperties)) {
            log.debug("populateEnvironmentProperties: No properties to populate.");
            return;
        }
        if (orchestrationData != null && !StringUtils.isBlank(orchestrationData.toString())) {
            MvEntryType type = MvEntryType.PROPERTY;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                populateTaskEntries(new ByteArrayInputStream(orchestrationData.toString().getBytes()), out,
                        configProperties, type);
                if (out.size() > 0) {
                    orchestrationData.setLength(0);
                    orchestrationData.append(new String(out.toByteArray()));
                }
            } finally {
                IOUtils.closeQuietly(out);
            }
            return;
        }
        log.warn("populateEnvironmentProperties: Orchestration Data is EMPTY!");
    }

    /**
     * Adds the given entries to the first task of the orchestration that has properties enabled.
     */
    private void populateTaskEntries(InputStream in, OutputStream out, List<EnvironmentProperty> propertiesList,
            MvEntryType type) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            BatchDefinition batchDefinition = BatchDefinition.newInstance(in);
            for (MvTask task : batchDefinition.getMvTasks().getTask()) {
                Task taskMeta = getTaskMeta(task.getClazz());
                if (taskMeta == null || !taskMeta.isPropertiesEnabled()) {
                    continue;
                }
                for (EnvironmentProperty property : propertiesList) {
                    MvEntry newEntry = new MvEntry();
                    newEntry.setType(type);
                    newEntry.setName(property.getKey());
                    newEntry.setValue(property.getValue());
                    if (!task.getEntry().contains(newEntry)) {
                        task.getEntry().add(newEntry);
                    }
                }
                break;
            }
            batchDefinition.generateXml(baos);
            IOUtils.write(XmlFormatter.format(XMLUtils.convert(new String(baos.toByteArray()).replace("\r\n", "\n"))),
                    out, Charset.defaultCharset());
            return;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Linear search by exact class name. Returns null when the registry has no such task, which
     * populateTaskEntries treats as a task without properties.
     */
    private Task getTaskMeta(String classname) {
        for (Task taskMeta : getTasksMeta().getTask()) {
            if (classname.equals(taskMeta.getClassname())) {
                return taskMeta;
            }
        }
        return null;
    }

    /**
     * If the registry cannot be loaded, the failure is logged and a new Tasks is returned instead
     * of throwing.
     */
    private Tasks getTasksMeta() {
        try {
            return Tasks.getTaskRegistry();
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            return new Tasks();
        }
    }

    /**
     * Default resource names for the plugin images; subclasses can override both.
     */
    @Override
    public String getIconResourceName() {
        return "pluginIcon.png";
    }

    @Override
    public String getThumbnailResourceName() {
        return "pluginThumbnail.png";
    }

}
