package com.jalvilia.rapiddeploy.service.plugin;

import com.jalvilia.rapiddeploy.domain.plugin.IPluginFunction;
import com.jalvilia.rapiddeploy.domain.plugin.PluginDataSet;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.domain.plugin.RapidDeployService;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * No method overrides this annotation, so none of them starts a transaction. Any Exception thrown
 * leaves a joined transaction committable, while an Error still marks it rollback-only.
 */
@Transactional(propagation=Propagation.SUPPORTS, noRollbackFor=Exception.class)
public interface IPluginService extends RapidDeployService {

	/**
	 * <getPlugins> ()
	 * @return Iterator
	 */
	public Iterator<IPluginFunction> getPlugins();

	/**
	 * <getPluginsByType> ()
	 * @param pluginType
	 * @return List
	 */
	public List<IPluginFunction> getPluginsByType(PluginType pluginType);

	/**
	 * <getDefaultPluginByType> ()
	 * @param pluginType
	 * @return IPluginFunction
	 */
	public IPluginFunction getDefaultPluginByType(PluginType pluginType);

	/**
	 * <getPluginByName> ()
	 * @param name
	 * @return IPluginFunction
	 */
	public IPluginFunction getPluginByName(String name);

	/**
	 * <getPluginsByNameAndType> ()
	 * @param name
	 * @param type
	 * @return List
	 */
	public List<IPluginFunction> getPluginsByNameAndType(String name, PluginType type);

	/**
	 * <getPluginByNameAndTypeAndVersion> ()
	 * @param name
	 * @param type
	 * @param version
	 * @return IPluginFunction
	 */
	public IPluginFunction getPluginByNameAndTypeAndVersion(String name, PluginType type, String version);

	/**
	 * <initPlugins> ()
	 */
	public void initPlugins();

	/**
	 * <findPluginByTypeAndData> ()
	 * @param pluginType
	 * @param xmlString
	 * @return IPluginFunction
	 */
	public IPluginFunction findPluginByTypeAndData(String pluginType, String xmlString);

	/**
	 * @param pluginType
	 * @param fromXML
	 * @return plugin
	 */
	public IPluginFunction upgradePluginByTypeAndData(PluginType pluginType, PluginDataSet fromXML);

	/**
	 * @param file
	 * @return plugins
	 */
	public List<IPluginFunction> getPluginsFromFile(final File file);
}
