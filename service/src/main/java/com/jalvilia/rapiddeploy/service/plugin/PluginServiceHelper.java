/*
 * Loads plugin and library jars onto a class loader and keeps a static registry of
 * RapidDeployPlugin objects, which the lookup, install and uninstall methods all share.
 * addPluginJarsToClasspath walks the plugin, lib and external directories in that order,
 * registering plugins along the way, then has Tasks build its task registry. The remaining methods
 * work on PluginData field lists: copying values between plugins of the same name, encrypting
 * SECRET fields, replacing text in values, and listing changed fields. Encrypted values are marked
 * by EncryptionUtils.PREFIX_ENC, which encryptValue adds, decryptValue strips and isEncryptedValue
 * tests.
 */
package com.jalvilia.rapiddeploy.service.plugin;

import com.jalvilia.rapiddeploy.domain.deploy.ClasspathEntry;
import com.jalvilia.rapiddeploy.domain.plugin.DynamicField;
import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.domain.plugin.RapidDeployPlugin;
import com.jalvilia.rapiddeploy.domain.task.Tasks;
import com.jalvilia.rapiddeploy.utilities.crypto.EncryptionUtils;
import com.jalvilia.rapiddeploy.utilities.io.FileListFilter;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.io.RapidDeployFileServices;
import com.jalvilia.rapiddeploy.utilities.lang.ClasspathUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PluginServiceHelper {

	private static final Log log = LogFactory.getLog(PluginServiceHelper.class);

	/**
	 * Process-wide registry, filled by installPlugin and loadPlugin and shrunk only by
	 * uninstallPlugin. Membership and duplicate detection rest on RapidDeployPlugin's equals and
	 * hashCode.
	 */
	private static Set<RapidDeployPlugin> pluginsRegistry = new HashSet<RapidDeployPlugin>();

	public static void addPluginJarsToClasspath(ClassLoader classloader) {
		// An exception at any step skips every later directory and the task registration; it is
		// logged, not rethrown.
		try {

			for (String pluginDir : RapidDeployFileServices.getPluginDirs()) {
				log.info("Loading Plugins..." + pluginDir);
				loadPlugins(pluginDir, classloader);
			}

			for (String libDir : RapidDeployFileServices.getLibDirs()) {
				log.info("Loading Lib Jars..." + libDir);
				loadLibJars(libDir, classloader);
			}

			for (String extDir : RapidDeployFileServices.getExtLibDirs()) {
				log.info("Loading External Jars..." + extDir);
				loadExternalJars(extDir, classloader);
			}

			// After plugins are loaded if any tasks were there
			// then Tasks.getTaskRegistry();
			// will register them.

			log.info("Registering Plugin Tasks...");
			Tasks.getTaskRegistry();
		} catch (Exception ex) {
			log.error(PluginServiceFactory.class.getName(), ex);
		}
	}

	public static void attachDependecies(ClasspathEntry classpathEntry) {
		// Resetting to an empty list first means an entry with no matching plugin, or whose plugin
		// has no external jars, ends with no dependencies rather than stale ones. Only the first
		// plugin that owns the jar is used.
		classpathEntry.setDependencies(new ArrayList<File>());
		File pluginJarFile = classpathEntry.getFile();
		for (RapidDeployPlugin plugin : pluginsRegistry) {
			if (plugin.hasPluginJar(pluginJarFile)) {
				if (CollectionUtils.isNotEmpty(plugin.getExtLibJarFiles())) {
					classpathEntry.setDependencies(plugin.getExtLibJarFiles());
				}
				break;
			}
		}
	}

	/**
	 * Returns the first registered plugin that owns the jar, or null when none does.
	 */
	public static RapidDeployPlugin findInstalledPlugin(File pluginJarFile) {
		for (RapidDeployPlugin plugin : pluginsRegistry) {
			if (plugin.hasPluginJar(pluginJarFile)) {
				return plugin;
			}
		}
		return null;
	}

	/**
	 * The plugin is added to the registry whether or not install ran, so a plugin already
	 * installed on disk still becomes known here.
	 */
	public static void installPlugin(RapidDeployPlugin plugin) {
		if (!plugin.isInstalled()) {
			plugin.install();
		} else {
			log.info("Plugin [" + plugin.getPluginFile() + "] already installed in RD.");
		}
		pluginsRegistry.add(plugin);
	}

	public static boolean uninstallPlugin(RapidDeployPlugin plugin) {
		File pluginFile = plugin.getPluginFile();
		if (pluginFile != null && pluginFile.exists()) {
			File pluginJarFile = plugin.getPluginJarFile();
			// The jar is deleted separately only when it is a different file from the plugin file,
			// which avoids deleting the same path twice.
			if (pluginJarFile != null && !pluginJarFile.equals(pluginFile)) {
				FileServices.delete(pluginJarFile, true);
			}
			FileServices.delete(pluginFile, true);
		}
		// The files above are deleted even when the plugin was not in the registry, but the
		// shared-jar cleanup and a true result happen only when it was.
		boolean result = pluginsRegistry.remove(plugin);
		if (result) {
			// Because the plugin was removed first, it no longer counts itself, so an external jar
			// is deleted only when no remaining registered plugin uses it.
			for (File extLibJarFile : plugin.getExtLibJarFiles()) {
				boolean found = false;
				for (RapidDeployPlugin otherPlugin : pluginsRegistry) {
					if (otherPlugin.hasExtLibJar(extLibJarFile)) {
						found = true;
						break;
					}
				}
				if (!found) {
					FileServices.delete(extLibJarFile, false);
				}
			}
		}
		return result;
	}

	private static void loadPlugins(String dir, ClassLoader classloader) throws IOException, MalformedURLException {
		// Only .zip files directly in dir are taken as plugins; each one that loadPlugin resolves
		// is then passed to installPlugin.
		Collection<File> pluginFiles = FileServices.listFiles(new File(dir), new FileListFilter(".zip"), false);
		if (CollectionUtils.isNotEmpty(pluginFiles)) {
			for (File pluginFile : pluginFiles) {
				RapidDeployPlugin plugin = loadPlugin(pluginFile);
				if (plugin != null) {
					installPlugin(plugin);
				}
			}
		}
	}

	/**
	 * Returns the already registered plugin when one has the same plugin file, so a zip seen twice
	 * is not registered twice. Otherwise it registers a new plugin built from the file. Returns
	 * null only for a null file.
	 */
	private static RapidDeployPlugin loadPlugin(File pluginFile) {
		RapidDeployPlugin addedPlugin = null;
		if (pluginFile != null) {
			for (RapidDeployPlugin plugin : pluginsRegistry) {
				if (plugin.getPluginFile().equals(pluginFile)) {
					return plugin;
				}
			}
			addedPlugin = new RapidDeployPlugin(pluginFile);
			pluginsRegistry.add(addedPlugin);
		}
		return addedPlugin;
	}

	private static void loadLibJars(String dir, ClassLoader classloader) throws IOException, MalformedURLException,
			URISyntaxException, NoSuchMethodException, IllegalAccessException, InvocationTargetException,
			NoSuchFieldException, SecurityException {
		Collection<File> jarFiles = FileServices.listFiles(new File(dir), new FileListFilter(".jar"), false);
		if (jarFiles.isEmpty() == false) {
			for (File jarfile : jarFiles) {
				log.debug("Adding File [" + jarfile.getAbsolutePath() + "] to classpath.");
				// A jar already on the class loader is skipped entirely, including the plugin
				// check.
				if (!ClasspathUtils.isAlreadyAdded(jarfile, classloader)) {
					// Only jars recognised as plugin or task jars go on the classpath. Each is
					// first registered as a plugin if no registered plugin owns it; other jars are
					// only logged.
					if (RapidDeployFileServices.isPluginOrTaskJarFile(jarfile)) {
						RapidDeployPlugin plugin = findInstalledPlugin(jarfile);
						if (plugin == null) {
							installPlugin(new RapidDeployPlugin(jarfile));
						}
						ClasspathUtils.addFile(jarfile, classloader);
						log.debug("File [" + jarfile.getAbsolutePath() + "] was added to classpath.");
					} else {
						log.debug("File [" + jarfile.getAbsolutePath() + "] is NOT RapidDeploy library.");
					}
				} else {
					log.debug("File [" + jarfile.getAbsolutePath() + "] already added to classpath.");
				}
			}
		}
	}

	private static void loadExternalJars(String dir, ClassLoader classloader) throws IOException,
			MalformedURLException, URISyntaxException, NoSuchMethodException, IllegalAccessException,
			InvocationTargetException, NoSuchFieldException, SecurityException {
		Collection<File> jarFiles = FileServices.listFiles(new File(dir), new FileListFilter(".jar"), false);
		if (jarFiles.isEmpty() == false) {
			for (File jarfile : jarFiles) {
				log.debug("Adding File [" + jarfile.getAbsolutePath() + "] to classpath.");
				// Unlike lib jars, external jars are added without any plugin check or
				// registration.
				if (!ClasspathUtils.isAlreadyAdded(jarfile, classloader)) {
					ClasspathUtils.addFile(jarfile, classloader);
					log.debug("File [" + jarfile.getAbsolutePath() + "] was added to classpath.");
				} else {
					log.debug("File [" + jarfile.getAbsolutePath() + "] already added to classpath.");
				}
			}
		}
	}

	/**
	 * Copies the value and list of choices from each source field into every target field with the
	 * same key, changing targetPlugin in place and returning it. Mismatched names, or a null
	 * source or target, return targetPlugin unchanged. With duplicate source keys, the last
	 * matching source field wins.
	 */
	public static PluginData translatePluginData(String sourcePluginName, PluginData sourcePlugin,
			String targetPluginName, PluginData targetPlugin) {
		if (log.isDebugEnabled()) {
			log.debug("translatePluginData");
		}
		if (!comparePluginNames(sourcePluginName, targetPluginName)) {
			if (log.isDebugEnabled()) {
				log.debug("source and target plugin are not the same type");
			}
			return targetPlugin;
		} else if (sourcePlugin == null) {
			if (log.isDebugEnabled()) {
				log.debug("source plugin is null");
			}
			return targetPlugin;
		} else if (targetPlugin == null) {
			if (log.isDebugEnabled()) {
				log.debug("target plugin is null");
			}
			return targetPlugin;
		} else {
			for (DynamicField sourceField : sourcePlugin.getFields()) {
				for (DynamicField targetField : targetPlugin.getFields()) {
					if (sourceField.getFieldKey().equals(targetField.getFieldKey())) {
						targetField.setFieldValue(sourceField.getFieldValue());
						targetField.setListOfChoices(sourceField.getListOfChoices());
					}
				}
			}
		}
		return targetPlugin;
	}

	/**
	 * Changes pluginData in place and returns the same object. Only SECRET fields with a non-blank
	 * value that lacks the encrypted prefix are encrypted, so a second run leaves values as the
	 * first run left them.
	 */
	public static PluginData encryptPasswordFields(PluginData pluginData) {
		if (log.isDebugEnabled()) {
			log.debug("encryptPasswordFields");
		}

		for (DynamicField field : pluginData.getFields()) {
			if (field.getType().equals(DynamicField.Type.SECRET)) {
				if (log.isDebugEnabled()) {
					log.debug("Found secret field: " + field.getFieldKey());
				}
				if (StringUtils.isNotBlank(field.getFieldValue()) && !isEncryptedValue(field.getFieldValue())) {
					if (log.isDebugEnabled())
						log.debug("Encrypting (currently unencrypted) value: *****");
					field.setFieldValue(encryptValue(field.getFieldKey(), field.getFieldValue()));
					if (log.isDebugEnabled()) {
						log.debug("Encrypted value: " + field.getFieldValue());
					}
				} else {
					if (log.isDebugEnabled()) {
						log.debug("Not Encrypting value: " + field.getFieldValue());
					}
				}
			}
		}

		return pluginData;
	}

	/**
	 * Replaces the last occurrence of oldValue in every non-blank field value. An encrypted value
	 * is skipped unless replaceEncrypted is set; in that case it is decrypted, changed and
	 * re-encrypted with the same field key, so it still decrypts.
	 */
	public static PluginData replaceLastFields(PluginData pluginData, String oldValue, String newValue,
			boolean replaceEncrypted) {
		if (log.isDebugEnabled()) {
			log.debug("replaceFields");
		}
		for (DynamicField field : pluginData.getFields()) {
			if (StringUtils.isNotBlank(field.getFieldValue())) {
				if (!isEncryptedValue(field.getFieldValue())) {
					field.setFieldValue(replaceLast(field.getFieldValue(), oldValue, newValue));
				} else if (replaceEncrypted) {
					field.setFieldValue(encryptValue(field.getFieldKey(),
							replaceLast(decryptValue(field.getFieldKey(), field.getFieldValue()), oldValue, newValue)));
				}
			}
		}
		return pluginData;
	}

	private static String replaceLast(String string, String from, String to) {
		int lastIndex = string.lastIndexOf(from);
		if (lastIndex < 0)
			return string;
		// Pattern.quote and Matcher.quoteReplacement make from and to literal, so characters such
		// as "." or "$" are not read as regex. Example: "a/b/a" with from "a" and to "x" gives
		// lastIndex 4, the tail "a" becomes "x", and the result is "a/b/x". An empty from matches
		// at the end, so "abc" becomes "abc" followed by to.
		String tail = string.substring(lastIndex).replaceFirst(Pattern.quote(from), Matcher.quoteReplacement(to));
		return string.substring(0, lastIndex) + tail;
	}

	/**
	 * Returns the fields of newData whose key matches an old field but whose value differs,
	 * compared case-sensitively with two nulls counting as equal. Keys present on only one side
	 * are not reported, and for each old field only the first new field with that key is checked.
	 * Null or empty data on either side gives an empty set.
	 */
	public static Collection<DynamicField> compareChanges(PluginData oldData, PluginData newData) {
		Set<DynamicField> updatedFields = new HashSet<DynamicField>();
		if (oldData != null && CollectionUtils.isNotEmpty(oldData.getFields()) && newData != null
				&& CollectionUtils.isNotEmpty(newData.getFields())) {
			for (DynamicField oldField : oldData.getFields()) {
				for (DynamicField newField : newData.getFields()) {
					if (Strings.CS.equals(oldField.getFieldKey(), newField.getFieldKey())) {
						if (!Strings.CS.equals(oldField.getFieldValue(), newField.getFieldValue())) {
							updatedFields.add(newField);
						}
						break;
					}
				}
			}
		}
		return updatedFields;
	}

	/**
	 * The field key is appended to the base key, so each key yields a different cipher key, and
	 * decryptValue must be given the same key. Null, blank or already-prefixed values are returned
	 * as they are. On any failure the raw value is returned, and isEncryptedValue will still
	 * report it as unencrypted.
	 */
	public static String encryptValue(String key, String value) {
		try {
			if (value == null || value.trim().isEmpty()) {
				return value;
			} else if (isEncryptedValue(value)) {
				return value;
			}
			return EncryptionUtils.PREFIX_ENC
					+ EncryptionUtils.encryptValue(EncryptionUtils.ENCRYPTION_KEY + key, value);
		} catch (Exception e) {
			log.warn("ERROR on Ecryption: " + e.getMessage() + ". Returning raw value.");
			return value;
		}
	}

	/**
	 * Mirrors encryptValue: values without the prefix are returned as they are; otherwise the
	 * prefix is cut off and the rest is decrypted with the same combined key. On failure the
	 * still-encrypted input is returned.
	 */
	public static String decryptValue(String key, String value) {
		try {
			if (value == null || value.trim().isEmpty()) {
				return value;
			} else if (!isEncryptedValue(value)) {
				return value;
			}
			return EncryptionUtils.decryptValue(EncryptionUtils.ENCRYPTION_KEY + key,
					value.substring(EncryptionUtils.PREFIX_ENC.length()));
		} catch (Exception e) {
			log.warn("ERROR on Decryption: " + e.getMessage() + ". Returning raw value.");
			return value;
		}
	}

	public static boolean isEncryptedValue(String value) {
		// Leading and trailing whitespace in value is ignored. A null or blank prefix makes every
		// value count as unencrypted.
		return value != null && !value.trim().isEmpty() && EncryptionUtils.PREFIX_ENC != null
				&& !EncryptionUtils.PREFIX_ENC.trim().isEmpty()
				&& value.trim().startsWith(EncryptionUtils.PREFIX_ENC);
	}

	public static boolean comparePluginNames(String name0, String name1) {
		if (log.isDebugEnabled()) {
			log.debug("isEqualPlugin");
		}
		// Two nulls are equal; a null and a non-null name are not.
		if (name0 == null) {
			return name1 == null;
		}
		if (name1 == null) {
			return name0 == null;
		}
		// A trailing version in parentheses is ignored,
		// i.e. Java EE 6 (1.10) is equal to Java EE 6 (9.3)
		String namePlugin0 = name0.contains("(") ? name0.substring(0, name0.lastIndexOf("(")).trim() : name0.trim();
		String namePlugin1 = name1.contains("(") ? name1.substring(0, name1.lastIndexOf("(")).trim() : name1.trim();
		return namePlugin0.equals(namePlugin1);
	}

}
