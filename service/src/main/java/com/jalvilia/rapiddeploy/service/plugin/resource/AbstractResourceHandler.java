/*
 * Base for resource plugin handlers whose data lives in an XML file at the resource's path.
 * init(Resource) is the only accepted form of initialisation, and the other scopes throw. Plugin
 * data is read lazily from the file on the first getPluginData call after init. Saving compares
 * serialised XML so an unchanged object is not rewritten. Creating makes the parent directories
 * and the file, and deleting removes the file plus a sibling directory named after the path
 * without its extension. Subclasses supply the domain class, simple name, paths and the conversion
 * between plugin data and objects.
 */
package com.jalvilia.rapiddeploy.service.plugin.resource;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.file.File;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginResource;
import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.exceptions.ValidationException;
import com.jalvilia.rapiddeploy.exceptions.XMLToObjectException;
import com.jalvilia.rapiddeploy.service.plugin.AbstractPluginHandler;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;

import jakarta.inject.Named;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Named("abstractResourceHandler")
public abstract class AbstractResourceHandler<T> extends AbstractPluginHandler<T>implements IPluginResource {
	private static final long serialVersionUID = -2155619824068831972L;
	private static final Log log = LogFactory.getLog(AbstractResourceHandler.class);
	/**
	 * Marks whether the file has already been read for the current resource; init(Resource) clears
	 * it and getPluginData sets it.
	 */
	private boolean pluginDataLoaded = false;

	public void init(Environment environment) {
		throw new RuntimeException("Cannot specify an environment for resource plugins");
	}

	@Override
	public void init(Project project) {
		throw new RuntimeException("Cannot specify a project for resource plugins");
	}

	public void init(Project project, Environment environment) {
		throw new RuntimeException("Cannot specify project and environment for resource plugins");
	}

	@Override
	public void init(Server server) {
		throw new RuntimeException("Cannot specify a server for resource plugins");
	}

	@Override
	public void init(Resource resource) {
		// The parent is initialised first, then the handler and the resource are linked both ways
		// so the resource can reach its plugin.
		super.init();
		setResource(resource);
		if (this.getResource() != null) {
			this.getResource().setResourcePlugin(this);
		}
		// Clearing the flag makes the next getPluginData read the file of the newly set resource
		// instead of keeping data from an earlier one.
		this.pluginDataLoaded = false;
	}

	@Override
	public PluginData getPluginData() {
		if (this.pluginDataLoaded == false) {
			// The flag is set before the read, so a missing file or a failed parse is not retried
			// until the next init; the failure is only logged.
			this.pluginDataLoaded = true;
			try {
				File resourceFile = new File(this.getResource().getPath());
				if (resourceFile.exists()) {
					Object resource = loadResourceFile(getDomainClass(), resourceFile);
					if (resource != null) {
						PluginData pluginData = convertObjectToPluginData(resource);
						if (pluginData != null) {
							setPluginDataNoMapping(pluginData);
						}
					}
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		// Returns the parent's data whether or not the file produced any, so a missing or
		// unreadable file leaves whatever data was held before.
		return super.getPluginData();
	}

	@Override
	public PluginType getPluginType() {
		return PluginType.resource;
	}

	@Override
	public boolean isPluginType(String resourceType) {
		// Case-sensitive prefix match: if the simple name is "Dictionary", then "Dictionary" and
		// "DictionaryV2" match but "dictionary" does not. A null type gives false unless the
		// simple name is also null.
		if (Strings.CS.startsWith(resourceType, this.getSimpleName()))
			return true;
		return false;
	}

	@Override
	public PluginData convertStringToPluginData(String xmlData) {
		try {
			return convertObjectToPluginData(XMLFileToObjectReader.xmlToObject(getDomainClass(), xmlData, true));
		} catch (XMLToObjectException e) {
			// The checked XML parse exception is rethrown unchecked, keeping the cause.
			throw new RapidDeployException(e.getMessage(), e);
		}
	}

	/**
	 * Returns false here; it is public and not final, so a subclass can override it.
	 */
	public boolean isDirectoryResource() {
		return false;
	}

	/**
	 * Tries JAXB first and falls back to XMLDecode when JAXB throws or returns null. It returns
	 * null only when both fail, and it throws when the path is not a readable regular file.
	 */
	private Object loadResourceFile(Class<?> clazz, File resourceFile) {
		if (resourceFile.exists() && resourceFile.isFile() && resourceFile.canRead()) {
			try {
				Object obj = XMLFileToObjectReader.xmlToObject(clazz, resourceFile);
				if (obj != null) {
					return obj;
				} else {
					log.debug("There was an error loading the class [" + clazz.getCanonicalName() + "] using JAXB XML");
				}
			} catch (Exception e) {
				log.debug("There was an error loading the class [" + clazz.getCanonicalName() + "] using JAXB XML");
			}

			try {
				return XMLFileToObjectReader.XMLDecode(clazz, resourceFile);
			} catch (Exception e) {
				log.debug("There was an error loading the class [" + clazz.getCanonicalName() + "] using XMLDdecode");
				return null;
			}
		} else {
			throw new RapidDeployException("There was an error loading the resource " + this.getPluginName() + " file from path [" + this.getResource().getPath()
					+ "].  The " + this.getPluginName() + " resource must be a readable file on the filesystem.  Please check the resource path.");
		}
	}

	/**
	 * In create mode the object is written without any comparison. Otherwise the current file is
	 * loaded as the object's class and the file is rewritten only if the two serialise to
	 * different XML. The result is true only when a write happened. In both modes the file must
	 * already exist, which is why createResource creates it first.
	 */
	protected boolean saveToResourcePath(boolean isCreateFileMode, Object object) {
		File file = new File(this.getResource().getPath());

		if (file.exists() && file.isFile() && file.canRead()) {
			try {
				if (isCreateFileMode) {
					ObjectToXMLFileWriter.objectToXml(object, file, true, null, true);
					return true;
				}
				Object fileObj = this.loadResourceFile(object.getClass(), file);
				// If the existing file cannot be loaded, nothing is written and false is returned.
				if (fileObj == null)
					return false;

				// Compare objects
				boolean equalXml = ObjectToXMLFileWriter.objectToXml(object, true).equals(ObjectToXMLFileWriter.objectToXml(fileObj, true));
				if (equalXml)
					return false;

				ObjectToXMLFileWriter.objectToXml(object, file, true, null, true);
				return true;
			} catch (Exception e) {
				throw new RapidDeployException("There was an error saving the [" + object.getClass().getCanonicalName() + "] using JAXB XML", e);
			}
		} else {
			throw new RapidDeployException("There was an error saving resource " + this.getPluginName() + " file from path [" + this.getResource().getPath()
					+ "].  The " + this.getPluginName() + " resource must be a readable file on the filesystem.  Please check the resource path.");
		}
	}

	@Override
	public java.util.List<com.jalvilia.rapiddeploy.domain.Message> saveResource() throws ValidationException {
		List<Message> msgs = new ArrayList<>();
		Object resource = convertPluginDataToObject(getPluginData());
		if (resource == null) {
			msgs.add(new Message(Severity.ERROR, "Save Resource", "Failed to convert the resource " + getPluginName() + " data."));
		} else if (this.saveToResourcePath(false, resource)) {
			msgs.add(new Message(Severity.INFO, "Saved Resource", "Successfully saved the file resource " + getPluginName() + "."));
		} else {
			msgs.add(new Message(Severity.INFO, "Saved Resource", "No file changes found in resource " + getPluginName() + "."));
		}
		return msgs;
	}

	@Override
	public java.util.List<com.jalvilia.rapiddeploy.domain.Message> deleteResource() {
		List<Message> msgs = new ArrayList<>();

		File resourceFile = new File(this.getResource().getPath());
		// The companion directory is the resource path with its extension removed, so
		// "/res/db.xml" pairs with "/res/db".
		File resourceBkpDir = new File(FilenameUtils.removeExtension(this.getResource().getPath()));

		if (resourceBkpDir.exists() && resourceBkpDir.isDirectory() && resourceBkpDir.canRead()) {
			// The directory is removed before the file is checked, so it is already gone when the
			// exception for a missing file is thrown.
			com.jalvilia.rapiddeploy.utilities.io.FileServices.delete(resourceBkpDir, false);
		}

		if (resourceFile.exists() && resourceFile.isFile() && resourceFile.canRead()) {
			com.jalvilia.rapiddeploy.utilities.io.FileServices.delete(resourceFile);
			msgs.add(new Message(Severity.INFO, "Delete Resource", "Successfully deleted the resource [" + getResource().getName() + "] of resource type [" + getPluginName() + "]."));
			return msgs;
		}
		throw new RapidDeployException("There was an error deleting the resource [" + getResource().getName() + "] of resource type [" + getPluginName() + "] at the path [" + this.getResource().getPath()
				+ "].  The " + this.getPluginName() + " resource must be a readable file on the filesystem.  Please check the resource path.");
	}

	@Override
	public java.util.List<com.jalvilia.rapiddeploy.domain.Message> validate() {
		List<Message> msgs = new ArrayList<>();
		File file = new File(this.getResource().getPath());
		if (!file.exists() || !file.isFile() || !file.canRead()) {
			msgs.add(new Message(Severity.ERROR, getPluginName() + " Validation", "There is an error validating resource " + getPluginName() + " file path [" + this.getResource().getPath()
					+ "].  The " + this.getPluginName() + " resource must be a readable file on the filesystem and not a directory.  Please check the resource path."));
		}

		return msgs;
	}

	@Override
	public java.util.List<com.jalvilia.rapiddeploy.domain.Message> createResource() throws ValidationException {

		List<Message> msgs = new ArrayList<>();

		File file = new File(this.getResource().getPath());

		if (file.isDirectory()) {
			throw new ValidationException("Unable to create resource, the path [" + file.getAbsolutePath() + "] is an existing directory.  The " + this.getPluginName()
					+ " resource must be a readable file on the filesystem and not a directory.  Please check the resource path.");
		}

		if (!file.exists() || !file.isFile() || !file.canRead()) {
			// The parent is null for a bare relative name such as "res.xml", and then no directory
			// is created.
			if (file.getParentFile() != null) {
				try {
					com.jalvilia.rapiddeploy.utilities.io.FileServices.createDirectory(file.getParentFile());
				} catch (IOException e) {
					throw new RapidDeployException("Unable to create directory [" + file.getParentFile().getAbsolutePath() + "]\n" + file.getMessages().toString(), e);
				}
			}

			try {
				Object resource = convertPluginDataToObject(this.getPluginData());
				if (resource != null) {
					com.jalvilia.rapiddeploy.utilities.io.FileServices.createFile(file, true, true, false, false);
					// The return value is not checked; in create mode the write either returns
					// true or throws.
					this.saveToResourcePath(true, resource);
					msgs.add(new Message(Severity.INFO, this.getPluginName() + " Create Resource", "The  resource " + this.getPluginName() + " has been created."));
				} else {
					msgs.add(new Message(Severity.ERROR, this.getPluginName() + " Create Resource", "Failed to convert the resource " + getPluginName() + " data."));
				}
			} catch (IOException e) {
				throw new RapidDeployException("Unable to create file [" + file.getAbsolutePath() + "]\n" + file.getMessages().toString(), e);
			}
		}
		return msgs;
	}

	/**
	 * Wraps the checked ValidationException in RapidDeployException so callers do not have to
	 * declare it.
	 */
	public Object convertPluginDataToObject() {
		try {
			return convertPluginDataToObject(getPluginData());
		} catch (ValidationException e) {
			throw new RapidDeployException(e);
		}
	}

	public String convertPluginDataToString() {
		try {
			return convertPluginDataToString(getPluginData());
		} catch (ValidationException e) {
			throw new RapidDeployException(e);
		}
	}

	public String convertPluginDataToString(PluginData pluginData) throws ValidationException {
		// Serialises the object produced from the given plugin data; a ValidationException from
		// the conversion propagates.
		return ObjectToXMLFileWriter.objectToXml(convertPluginDataToObject(pluginData));
	}

	protected abstract boolean isDownloadOnTarget();

	protected abstract String getResourcePath();

	protected abstract File getResourceFile();

	protected abstract File getResourceLink();

	protected abstract String getSimpleName();

	protected abstract Class<T> getDomainClass();

	/**
	 * The hooks below are called by DataDictionaryManager, which appends their messages after its
	 * own save and delete succeed.
	 */
	protected abstract List<Message> checkResource();

	protected List<Message> updateResource() {
		// The default has no side effect and returns an empty list, so the manager adds no extra
		// messages unless a subclass overrides it.
		return new ArrayList<>();
	}

	protected List<Message> removeResource() {
		return new ArrayList<>();
	}
}
