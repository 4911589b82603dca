/*
 * Base for handlers that build a plugin object of type T and fill its fields from PluginData. Each
 * public init records its context (environment, server or project), creates the plugin once
 * through its no-argument constructor, and looks up PluginData for this plugin's name, type and
 * version. The lookup reads the context's XML or a resource's PluginDataManager, falling back to
 * ui-plugin.xml loaded relative to the runtime class's package. The data is then stored and each
 * DynamicField is copied by reflection onto the plugin field with the same name. The plugin, clazz
 * and pluginData fields are shared across these steps, so an init overload must run before
 * validate or setPluginData can map anything.
 */
package com.jalvilia.rapiddeploy.service.plugin;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.plugin.DynamicField;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginFunction;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginResource;
import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.domain.plugin.ProjectPlugin;
import com.jalvilia.rapiddeploy.domain.plugin.ProjectPlugins;
import com.jalvilia.rapiddeploy.domain.plugin.resource.ResourceManager;
import com.jalvilia.rapiddeploy.domain.plugin.template.PluginTemplateSection;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.service.plugin.resource.PluginDataManager;
import com.jalvilia.rapiddeploy.service.plugin.resource.ResourceHandlerFactory;
import com.jalvilia.rapiddeploy.utilities.io.DeepCopy;
import com.jalvilia.rapiddeploy.utilities.lang.StringUtils;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.ReflectionUtils;

public abstract class AbstractPluginHandler<T> implements IPluginFunction {

	/** serialVersionUID */
	private static final long serialVersionUID = 4212568734320806238L;

	/** log */
	private static final Log log = LogFactory.getLog(AbstractPluginHandler.class);

	/** project */
	private Project project;
	/** environment */
	private Environment environment;
	/** server */
	private Server server;
	/** resource */
	private Resource resource;

	/** dynamicdata */
	private PluginData pluginData;

	/** plugin */
	private T plugin;

	/** clazz */
	private Class<T> clazz;

	/**
	 * Leaves every context null, so callers must use an init overload or the setters before
	 * anything reads them.
	 */
	public AbstractPluginHandler() {
	}

	/**
	 * @param project
	 */
	public AbstractPluginHandler(Project project) {
		this.project = project;
	}

	/**
	 * @param project
	 */
	public void setProject(Project project) {
		this.project = project;
	}

	/**
	 * @return Project
	 */
	protected Project getProject() {
		return project;
	}

	/**
	 * @return the server
	 */
	public Server getServer() {
		return server;
	}

	/**
	 * @param server the server to set
	 */
	public void setServer(Server server) {
		this.server = server;
	}

	/**
	 * @return the environment
	 */
	public Environment getEnvironment() {
		return environment;
	}

	/**
	 * @param environment the environment to set
	 */
	public void setEnvironment(Environment environment) {
		this.environment = environment;
	}

	/**
	 * @return the resource
	 */
	public Resource getResource() {
		return resource;
	}

	/**
	 * @param resource the resource to set
	 */
	public void setResource(Resource resource) {
		this.resource = resource;
	}

	/**
	 * @return PluginData
	 */
	private PluginData getDataFromUIFile(boolean replaceEnvironmentVariables) {
		// Reads the bundled XML as text. If the file is absent the text is empty, and a null
		// result makes the private init throw.
		final PluginData pluginData =
			XMLFileToObjectReader.xmlToObject(PluginData.class, getFromStreamAsString("ui-plugin.xml"));
		// Environment variables in top-level fields and nested sections are expanded first, so the
		// default-value regexes run on already expanded text.
		if ( pluginData != null && replaceEnvironmentVariables ) {
			// replace fields environment variables
			replaceFieldEnvironmentVariables(pluginData.getFields());
			// replace sections environment variables
			replaceEnvironmentVariablesSections(pluginData.getSections());
			// replace default values
			replaceDefaultValues(pluginData.getFields());
		}
		return pluginData;
	}

	private void replaceDefaultValues(final List<DynamicField> fields) {
		// Both hooks return null by default, which makes this method a no-op unless a subclass
		// overrides them.
		final Map<String, String> defaultValuesToOverride = getDefaultValuesToOverride();
		if ( null == defaultValuesToOverride || null == fields )
			return;
		for (final DynamicField dynamicField : fields) {
			// The loop stops at the first null entry, so fields after it keep their values.
			if ( null == dynamicField )
				break;
			final String fieldKey = dynamicField.getFieldKey();
			final String regex = getRegexForDefaultValueByFieldKey(fieldKey);
			// A field is left unchanged when it has no override, no value or no regex.
			if ( null == defaultValuesToOverride.get(fieldKey) ||
				 null == dynamicField.getFieldValue() ||
				 null == regex )
				continue;
			// replaceAll treats the override as a replacement string, so "$" and "\" in it act as
			// group references and escapes. Value "port=8080" with regex "\\d+" and override
			// "9090" becomes "port=9090".
			final String newValue = dynamicField.getFieldValue().replaceAll(regex, defaultValuesToOverride.get(fieldKey));
			dynamicField.setFieldValue(newValue);
		}
	}

	/**
	 * @param sections
	 */
	private void replaceEnvironmentVariablesSections(final List<PluginTemplateSection> sections) {
		// Recurses through nested sections, skipping null entries at each level.
		if ( sections == null )
			return;
		for (final PluginTemplateSection pluginTemplateSection : sections) {
			if ( pluginTemplateSection == null )
				continue;
			// replace fields environment variables
			replaceFieldEnvironmentVariables(pluginTemplateSection.getFields());
			// replace sections environment variables
			replaceEnvironmentVariablesSections(pluginTemplateSection.getSections());
		}
	}

	/**
	 * @param fields
	 */
	private void replaceFieldEnvironmentVariables(final List<DynamicField> fields) {
		if ( fields == null )
			return;
		for (final DynamicField dynamicField : fields) {
			if ( dynamicField == null )
				continue;
			final String origVal = dynamicField.getFieldValue();
			if ( origVal == null )
				continue;
			// The field is only written when expansion actually changed the value.
			final String newVal = OsUtils.replaceEnvironmentVariables(dynamicField.getFieldValue());
			if ( !origVal.equals(newVal) )
				dynamicField.setFieldValue(newVal);
		}
	}

	/**
	 * @param environment
	 * @return T
	 */
	public T init(Environment environment, Class<T> clazz) {
		// set environment
		setEnvironment(environment);
		// Creates the plugin before the lookup. The name, type and version used to find the XML
		// come from the concrete subclass.
		createPlugin(clazz);
		// get plugin data
		final PluginData pluginData =
			getEnvironment().getPluginDataFromXml(getPluginName(),
												  getPluginType(),
												  getPluginVersion(),
												  true);
		// A null lookup result falls back to ui-plugin.xml inside the private init.
		return init(clazz, pluginData, true);
	}

	/**
	 * @param server
	 * @return T
	 */
	public T init(Server server, Class<T> clazz) {
		// set server
		setServer(server);
		createPlugin(clazz);
		// get plugin data
		final PluginData pluginData =
			getServer().getPluginDataFromXml(getPluginName(),
											 getPluginType(),
											 getPluginVersion(),
											 true);
		return init(clazz, pluginData, true);
	}

	/**
	 * @param resource
	 * @return T
	 */
	public T init(Resource resource, Class<T> clazz) {
		// Unlike the other context overloads, this one does not store the resource in the handler.
		createPlugin(clazz);
		// get plugin data
		PluginData pluginData = null;
		if ( resource != null ) {
			// get resource plugin
			final IPluginResource resourcePlugin = ResourceHandlerFactory.getResourcePluginImpl(resource);
			if ( resourcePlugin != null ) {
				// get resource manager
				final ResourceManager<?> resourceManager = resourcePlugin.getResourceManager();
				// Only PluginDataManager managers are searched. Any other manager leaves
				// pluginData null, which leads to the ui-plugin.xml fallback.
				if ( resourceManager instanceof PluginDataManager ) {
					// read projects from manager
					final ProjectPlugins projectPlugins = ((PluginDataManager) resourceManager).read();
					if ( projectPlugins != null ) {
						if ( CollectionUtils.isNotEmpty(projectPlugins.getProjectPlugins()) ) {
							for (final ProjectPlugin projectPlugin : projectPlugins.getProjectPlugins()) {
								// The first active entry whose type, name and version all equal
								// this handler's values supplies the data.
								if ( projectPlugin != null &&
									projectPlugin.isActive() &&
									projectPlugin.getData() != null &&
									projectPlugin.getPluginType() != null &&
									projectPlugin.getPluginType().equals(getPluginType()) &&
									projectPlugin.getPluginName() != null &&
									projectPlugin.getPluginName().equals(getPluginName()) &&
									projectPlugin.getPluginVersion() != null &&
									projectPlugin.getPluginVersion().equals(getPluginVersion()) ) {
									// found plugin
									pluginData = projectPlugin.getData();
									// Stops at the first match, so later duplicates are ignored.
									break;
								}
							}
						}
					}
				}
			}
		}
		return init(clazz, pluginData, true);
	}

	/**
	 * @param project
	 * @return T
	 */
	public T init(Project project, Class<T> clazz) {
		// set project
		setProject(project);
		createPlugin(clazz);
		// get plugin data
		final PluginData pluginData =
			getProject().getPluginDataFromXml(getPluginName(),
											  getPluginType(),
											  getPluginVersion(),
											  true);
		return init(clazz, pluginData, true);
	}

	/**
	 * @return T
	 */
	public T init(Class<T> clazz, boolean replaceEnvironmentVariables) {
		// create plugin
		createPlugin(clazz);
		// Passing null forces ui-plugin.xml. The flag decides whether environment variables and
		// default overrides are applied to it.
		return init(clazz, null, replaceEnvironmentVariables);
	}

	/**
	 * @return T
	 */
	public T init(Class<T> clazz) {
		// create plugin
		createPlugin(clazz);
		return init(clazz, null, true);
	}

	/**
	 * Loads ui-plugin.xml only when no data is held yet. It assigns the field directly without
	 * creating or mapping a plugin.
	 */
	@Override
	public void init() {
		// init data
		if ( pluginData == null )
			pluginData = getDataFromUIFile(true);
	}

	/**
	 * @param pluginData
	 * @return T
	 */
	private T init(Class<T> clazz, PluginData pluginData, boolean replaceEnvironmentVariables) {
		// pluginData injection
		// in case we have no pluginData, get it from ui-plugin.xml file
		if ( pluginData == null )
			pluginData = getDataFromUIFile(replaceEnvironmentVariables);
		// pluginData is Mandatory
		if ( pluginData == null )
			throw new RuntimeException("The UI File must be present. This plugin is corrupted.");
		// set pluginData. This will map dynamic data to fields
		setPluginData(pluginData);
		// map dynamic data to concrete object
		mapPluginDataToObject(clazz, plugin);
		// return plugin object
		return plugin;
	}

	/**
	 * @param file
	 * @return String
	 */
	private String getFromStreamAsString(String file) {
		// A relative name resolves against the runtime subclass's package. The method returns ""
		// when the resource is not found.
		final InputStream is = getClass().getResourceAsStream(file);
		if ( is != null ) {
			final Writer writer = new StringWriter();

			// Copies 1024 characters at a time. A read error is logged and whatever was read so
			// far is returned.
			final char[] buffer = new char[1024];
			try {
				final Reader reader = new BufferedReader(
					new InputStreamReader(is, "UTF-8"));
				int n;
				while ( (n = reader.read(buffer)) != -1 )
					writer.write(buffer, 0, n);
			} catch (UnsupportedEncodingException e) {
				log.error(e.getMessage(), e);
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			} finally {
				try {
					// Closing the underlying stream also ends the reader's source, so the reader
					// itself is not closed separately.
					is.close();
				} catch (IOException e) {
					log.error(e.getMessage(), e);
				}
			}
			return writer.toString();
		}
		return "";
	}

	/**
	 * <createPlugin> ()
	 * @param clazz
	 */
	private void createPlugin(Class<T> clazz) {
		// clazz is replaced on every call, but the plugin is only created once, so a later init
		// with another class keeps the first instance.
		this.clazz = clazz;
		if ( plugin == null )
			try {
				// On failure the error is logged and plugin stays null, and validate then throws.
				plugin = createPluginOfType(clazz);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
	}

	/**
	 * <createPluginOfType> ()
	 * @param clazz
	 * @return T
	 * @throws InvocationTargetException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 * @throws SecurityException
	 * @throws NoSuchMethodException
	 */
	private T createPluginOfType(Class<T> clazz) throws InstantiationException, IllegalAccessException,
	                                                    IllegalArgumentException, InvocationTargetException,
	                                                    NoSuchMethodException, SecurityException {
		// Requires T to declare a no-argument constructor.
		return clazz.getDeclaredConstructor().newInstance();
	}

	/**
	 * @param plugin
	 */
	protected Object mapPluginDataToObject(final Class<T> clazz, final Object plugin) {
		// With a null clazz (for example setPluginData before any init), no mapping happens.
		if ( clazz != null )
			for (final DynamicField field : getPluginData().getFields()) {
				// findField also searches superclasses. Keys that match no field are ignored.
				final Field declaredField = ReflectionUtils.findField(clazz, field.getFieldKey());
				if ( declaredField != null ) {
					ReflectionUtils.makeAccessible(declaredField);
					// A CHECKONE field becomes Boolean.valueOf of its text, which is true only for
					// "true" in any case and false otherwise.
					if ( field.getType().equals(DynamicField.Type.CHECKONE) )
						ReflectionUtils.setField(declaredField, plugin, Boolean.valueOf(field.getFieldValue()));
					else if ( field.getType().equals(DynamicField.Type.TEXT) &&
							  declaredField.getType().equals(Integer.class) ) {
						// TEXT into an Integer field becomes 30 for "30", while text that
						// StringUtils.isInteger rejects (such as "abc") sets the field to null.
						if ( StringUtils.isInteger(field.getFieldValue()) )
							ReflectionUtils.setField(declaredField, plugin, Integer.valueOf(field.getFieldValue()));
						else
							ReflectionUtils.setField(declaredField, plugin, null);
					} else
						ReflectionUtils.setField(declaredField, plugin, field.getFieldValue());
				}
			}
		return plugin;
	}

	/**
	 * @return the pluginData
	 */
	@Override
	public PluginData getPluginData() {
		return pluginData;
	}

	/**
	 * @param pluginData the pluginData to set
	 */
	public void setPluginData(PluginData pluginData) {
		// Remaps immediately, so any plugin field whose key appears in the new data is
		// overwritten.
		this.pluginData = pluginData;
		// map dynamic data to fields
		mapPluginDataToObject(clazz, plugin);
	}

	/**
	 * @param pluginData the pluginData to set
	 */
	public void setPluginDataNoMapping(PluginData pluginData) {
		// Stores the data without touching the plugin's fields.
		this.pluginData = pluginData;
	}

	/**
	 * @return default values to override
	 */
	protected Map<String, String> getDefaultValuesToOverride() {
		// Override together with getRegexForDefaultValueByFieldKey so that replaceDefaultValues
		// has an effect.
		return null;
	}

	/**
	 * @param fieldKey
	 * @return regex for default parameters
	 */
	protected String getRegexForDefaultValueByFieldKey(final String fieldKey) {
		// Returning null for a key leaves that field's default value unchanged.
		return null;
	}

	/**
	 * <validate> ()
	 * @return List
	 */
	public List<Message> validate() {
		// The plugin is null until an init overload has run and construction has succeeded.
		if ( plugin == null )
			throw new IllegalArgumentException(
				"You must initialise the plugin (by calling init) before calling validate.");
		// Validation is driven by annotations on the mapped plugin object.
		return PluginFieldValidationInstaller.processAnnotations(plugin);
	}

	/**
	 * <hasDynamicData> ()
	 * @return boolean
	 */
	public boolean hasDynamicData() {
		// default: no dynamic data
		return false;
	}

	public Object getDynamicDataByKey(String fieldKey) {
		// default: no dynamic data
		return null;
	}

	public InputStream getIcon() {
		// Resolved through the class loader, so the name is relative to the classpath root, unlike
		// ui-plugin.xml.
		return this.getClass().getClassLoader().getResourceAsStream(getIconResourceName());
	}

	public String getIconResourceName() {
		return "image/plugin_64.png";
	}

	public InputStream getThumbnail() {
		return this.getClass().getClassLoader().getResourceAsStream(getThumbnailResourceName());
	}

	public String getThumbnailResourceName() {
		return "image/plugin_16.png";
	}

	/**
	 * <isDefaultSelected> ()
	 * @return boolean
	 */
	@Override
	public boolean isDefaultSelected() {
		return false;
	}

	/**
	 * <clone> ()
	 * @return Object
	 */
	@Override
	public Object clone() {
		Object obj = null;
		// A deep copy is tried first, with Object.clone as the fallback. If both fail, the error
		// is logged and null is returned.
		obj = DeepCopy.copyQuietly(this);
		if ( obj == null )
			try {
				obj = super.clone();
			} catch (CloneNotSupportedException e) {
				log.error(e.getMessage(), e);
			}
		return obj;
	}
}
