/*
 * Manages a data dictionary that belongs to a resource handler: reading it, checking it, saving it
 * and deleting it. The handler's resource file may be a directory, in which case the dictionary is
 * the default-named file inside it; otherwise the resource file is the dictionary file. Check,
 * save and delete never throw. RapidDeployException and any other exception become ERROR messages,
 * and only the latter are also logged. After a successful save or delete, the handler's
 * updateResource or removeResource messages are added to the result.
 */
package com.jalvilia.rapiddeploy.service.plugin.resource;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.plugin.resource.ResourceManager;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DataDictionary;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DictionaryEntry;
import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceFormat;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds business logic to manage Data Dictionary management.
 *
 */
public class DataDictionaryManager implements ResourceManager<DataDictionary> {
	/** The logger. */
	private static final Log log = LogFactory.getLog(DataDictionaryManager.class);
	
	/** The Constant DEFAULT_FILENAME. */
	public static final String DEFAULT_FILENAME = "data-dictionary.xml";
	
	/** The resource handler. */
	private final AbstractResourceHandler<?> resourceHandler;
	
	/**
	 * Instantiates a new data dictionary manager.
	 *
	 * @param resourceHandler the resource handler
	 */
	public DataDictionaryManager(AbstractResourceHandler<?> resourceHandler) {
		// Rejecting null here lets every later method use the handler without a null check.
		if (resourceHandler == null) {
			throw new IllegalArgumentException("resourceHandler is EMPTY!");
		}
		this.resourceHandler = resourceHandler;
	}
	
	
	/**
	 * Gets the file.
	 *
	 * @return the file
	 */
	@Override
	public File getFile() {
		// A resource directory "/data/res" maps to "/data/res/data-dictionary.xml", while a
		// resource file "/data/dd.xml" maps to itself.
		return getDictionaryFile(resourceHandler.getResourceFile());
	}
	
	/**
	 * Reads the resource data file and returns the associated {@link DataDictionary}.
	 * Please make sure the resourceFile is correct before attempting to read.
	 *
	 * @return the data dictionary
	 */
	@Override
	public DataDictionary read() {
		File dictionaryFile = getDictionaryFile(resourceHandler.getResourceFile());
		// Returns null for a missing or zero-length file, so an empty file is never parsed.
		if (dictionaryFile != null && dictionaryFile.exists() && dictionaryFile.length() > 0) {
			return DataDictionary.load(dictionaryFile.getAbsolutePath());
		}
		return null;
	}
	
	
	/**
	 * Checks if is able to check the resource.
	 *
	 * @return true, if successful
	 */
	public boolean canCheck() {
		return true;
	}

	/**
	 * Check resource.
	 *
	 * @return the list
	 */
	public List<Message> check() {
		List<Message> msgs = new ArrayList<>();
		String summary = "Check " + resourceHandler.getSimpleName();
		
		try {
			// resource file check
			File resourceFile = resourceHandler.getResourceFile();
			// Each failed step returns at once, so a structural problem yields exactly one ERROR
			// message.
			if (resourceFile == null || !resourceFile.exists()) {
				msgs.add(new Message(Severity.ERROR, summary, "ERROR: Resource ["+(resourceFile == null ? null : resourceFile.getAbsolutePath())+"] does not exist."));
				return msgs;
			}
			if (! resourceFile.canRead()) {
				msgs.add(new Message(Severity.ERROR, summary, "ERROR: Resource ["+resourceFile.getAbsolutePath()+"] cannot be read."));
				return msgs;
			}
			
			// data dictionary file check
			File dictionaryFile = getDictionaryFile(resourceFile);
			// When the resource is a plain file the dictionary file is the same file, so these
			// checks repeat the ones above.
			if (! dictionaryFile.exists()) {
				msgs.add(new Message(Severity.ERROR, summary, "ERROR: Data Dictionary Resource ["+dictionaryFile.getAbsolutePath()+"] does not exist."));
				return msgs;
			}
			if (! dictionaryFile.canRead()) {
				msgs.add(new Message(Severity.ERROR, summary, "ERROR: Data Dictionary Resource ["+dictionaryFile.getAbsolutePath()+"] cannot be read."));
				return msgs;
			}
			if (dictionaryFile.length() == 0) {
				msgs.add(new Message(Severity.ERROR, summary, "ERROR: Data Dictionary Resource ["+dictionaryFile.getAbsolutePath()+"] is EMPTY."));
				return msgs;
			}
			
			DataDictionary dictionary = DataDictionary.load(resourceFile.getAbsolutePath());
			String startDelimiter = PropertyCache.getProperty("data.dictionary.delim.start");
			String endDelimiter = PropertyCache.getProperty("data.dictionary.delim.end");
			// Each key must start with the start delimiter and end with the end delimiter from the
			// property cache. With delimiters "[" and "]", "[host]" passes and "host]" fails. If a
			// delimiter property is null, every non-null key fails.
			for (DictionaryEntry entry : dictionary.getEntries()) {
				if (! Strings.CS.startsWith(entry.getKey(), startDelimiter) ||
					!Strings.CS.endsWith(entry.getKey(), endDelimiter))
				{
					// One message is added per bad key, so three bad keys give three identical
					// errors.
					msgs.add(new Message(Severity.ERROR, ResourceFormat.Dictionary.getLabel() + " can be loaded but it has invalid entry keys!"));
					continue;
				}
			}
			
			// The INFO message is added only when no entry failed.
			if (msgs.isEmpty()) {
				msgs.add(new Message(Severity.INFO, summary, "INFO: Resource ["+dictionaryFile.getAbsolutePath()+"] is valid."));
			}
			
		} catch (RapidDeployException e) {
			msgs.add(new Message(Severity.ERROR, summary, "ERROR: " + e.getMessage()));
		} 
		catch (Exception e) {
			log.error(e.getMessage(), e);
			msgs.add(new Message(Severity.ERROR, summary, "ERROR: " + e.getMessage()));
		}
		return msgs;
	}

	
	/**
	 * Checks if is able to edit the data.
	 *
	 * @return true, if successful
	 */
	public boolean canEdit() {
		return true;
	}

	/**
	 * Saves the {@link DataDictionary} into the data file.
	 *
	 * @param data the data
	 * @return the list
	 */
	@Override
	public List<Message> save(DataDictionary data) {
		List<Message> msgs = new ArrayList<>();
		String summary = "Save " + resourceHandler.getSimpleName();
		
		try {
			// resource data file check
			String resourcePath = resourceHandler.getResourcePath();
			// A blank path stops the save before any directory is created or any file is touched.
			if (StringUtils.isBlank(resourcePath)) {
				msgs.add(new Message(Severity.ERROR, summary, "ERROR: Resource data file path is not set!"));
				return msgs;
			}
			
			File resourceFile = new File(resourcePath);
			// A path that is an existing directory is used as it is. Any other path has its parent
			// directories created, and if the file already exists it must be writable.
			if (resourceFile.isDirectory()) {
				resourceFile.mkdirs();
				if (!resourceFile.exists()) {
					msgs.add(new Message(Severity.ERROR, summary, "ERROR: Resource data file ["+resourceFile.getAbsolutePath()+"] does not exist!"));
					return msgs;
				}
			} else {
				// The parent is null for a bare relative name, and then no directory is created.
				if (resourceFile.getParentFile() != null) {
					resourceFile.getParentFile().mkdirs();
					if (!resourceFile.getParentFile().exists()) {
						msgs.add(new Message(Severity.ERROR, summary, "ERROR: Resource data path ["+resourceFile.getParentFile().getAbsolutePath()+"] does not exist!"));
						return msgs;
					}
				}
				if (resourceFile.exists()) {
					if (! resourceFile.canWrite()) {
						msgs.add(new Message(Severity.ERROR, summary, "ERROR: Resource data file ["+resourceFile.getAbsolutePath()+"] cannot be written!"));
						return msgs;
					}					
				}
			}
			
			// set the correct pathName
			data.setPathName(resourceFile.getAbsolutePath());
			// A failing write is caught below and reported as an ERROR.
			data.writeFile();
			
			msgs.add(new Message(Severity.INFO, summary, "INFO: Resource ["+data.getFilePath()+"] was succesfully updated."));
			// The handler's update messages are added only after the write succeeded.
			msgs.addAll(resourceHandler.updateResource());
			
		} catch (RapidDeployException e) {
			msgs.add(new Message(Severity.ERROR, summary, "ERROR: " + e.getMessage()));
		} 
		catch (Exception e) {
			log.error(e.getMessage(), e);
			msgs.add(new Message(Severity.ERROR, summary, "ERROR: " + e.getMessage()));
		}
		return msgs;
	}

	
	/**
	 * Checks if is able to delete the resource.
	 *
	 * @return true, if successful
	 */
	public boolean canDelete() {
		return true;
	}

	/**
	 * Delete resource file.
	 *
	 * @return the list
	 */
	public List<Message> delete() {
		List<Message> msgs = new ArrayList<>();
		String summary = "Delete " + resourceHandler.getSimpleName();
		try {
			// resource file check
			String resourcePath = resourceHandler.getResourcePath();
			// A blank path is only a WARNING, because there is nothing to remove.
			if (StringUtils.isBlank(resourcePath)) {
				msgs.add(new Message(Severity.WARNING, summary, "WARN: Nothing to delete, resource data file path is not set."));
				return msgs;
			}
			
			File resourceFile = new File(resourcePath);
			// A dictionary is built for the resource path only to obtain the file path it uses,
			// which is the file that gets deleted.
			DataDictionary dictionary = new DataDictionary(resourceFile.getAbsolutePath());
			File dictionaryFile = new File(dictionary.getFilePath());
			// If that file is absent, nothing is deleted, removeResource is not called and the
			// list is returned empty.
			if (dictionaryFile.exists()) {
				FileServices.delete(dictionaryFile);
				msgs.add(new Message(Severity.INFO, summary, "INFO: Resource Data ["+resourceFile.getAbsolutePath()+"] was succesfully deleted."));
				msgs.addAll(resourceHandler.removeResource());
			}

		}
		catch (RapidDeployException e) {
			msgs.add(new Message(Severity.ERROR, summary, "ERROR: " + e.getMessage()));
		} 
		catch (Exception e) {
			log.error(e.getMessage(), e);
			msgs.add(new Message(Severity.ERROR, summary, "ERROR: " + e.getMessage()));
		}
		return msgs;
	}

	/**
	 * Gets the dictionary file if the resourceFile is a directory.
	 *
	 * @param resourceFile the resource file
	 * @return the dictionary file
	 */
	private File getDictionaryFile(File resourceFile) {
		// A null resource file gives null, which read() guards against and which check() never
		// reaches because it returns earlier.
		File dictionaryFile = (resourceFile != null && resourceFile.isDirectory() ?
				new File(resourceFile.getAbsolutePath() + File.separator + DEFAULT_FILENAME) :
				resourceFile);
		return dictionaryFile;
	}
}
