/*
 * Turns a ConfigurationData tree, such as the one PythonReader builds, back into Python assignment
 * lines and can write them to a file. createStringArray emits the flat properties first as 'key =
 * value', then one line per top-level child node. Nodes without configuration entries are wrapped
 * in brackets and their sub-nodes are rendered recursively, while entries on the innermost level
 * become bracketed, comma-joined groups of values. Only property values are written, so the
 * indexed keys built by the reader do not appear.
 */
package com.jalvilia.rapiddeploy.service.configuration;

import com.jalvilia.rapiddeploy.domain.control.ConfigurationData;
import com.jalvilia.rapiddeploy.domain.control.EnvironmentPropertyHashMapEntryType;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PythonWriter {

	private static final Log log = LogFactory.getLog(PythonWriter.class);
	private static final String EQUALS = " = ";
	private static final String ARRAY_START = "[";
	private static final String ARRAY_END = "]";
	private static final String LIST_SEPARATOR = ",";

	/**
	 * Parses a sample file, passes the result through XML and back, then writes it both as Python
	 * and as XML under target; failures are only logged.
	 */
	public static void main(String[] args) {
		try {
			ConfigurationData data = PythonReader.read(new File(
					"src/test/resources/node01.server01.AppServer01.sampleapplication.py"));

			ConfigurationData data2 = XMLFileToObjectReader.xmlToObject(ConfigurationData.class,
					ObjectToXMLFileWriter.objectToXml(data));

			writeAsPyFile(new File(
					"target/node01.server01.AppServer01.sampleapplication_new.py"), data2);

			ObjectToXMLFileWriter.objectToXml(data2, new File(
					"target/node01.server01.AppServer01.sampleapplication_new_py.xml"));
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Any failure while building or writing the lines is rethrown as RapidDeployException, naming
	 * the file.
	 */
	public static void writeAsPyFile(File pyFile, ConfigurationData data) throws RapidDeployException {
		try {
			FileServices.writeToFile(createStringArray(data), pyFile);
		} catch (Exception e) {
			throw new RapidDeployException("Could not write python file: " + pyFile.getName(), e);
		}
	}

	/**
	 * Null data yields an empty list. For the tree the reader builds from 'x = [[a,b],[c]]', the
	 * array line comes out again as 'x = [[a,b],[c]]'.
	 */
	public static ArrayList<String> createStringArray(ConfigurationData data) {
		ArrayList<String> lines = new ArrayList<String>();

		if (data != null) {
			if (log.isDebugEnabled()) {
				log.debug(data.toString());
			}
			lines.addAll(handlePropertyList(data.getConfigurationList()));
			lines.addAll(handleArray(data));
			if (log.isDebugEnabled()) {
				log.debug(lines);
			}
		}

		return lines;
	}

	private static List<String> handlePropertyList(List<EnvironmentProperty> propList) {
		List<String> lines = new ArrayList<String>();
		StringBuffer buffer = null;
		if (propList != null && !propList.isEmpty()) {

			for (EnvironmentProperty prop : propList) {
				buffer = new StringBuffer();
				buffer.append(prop.getKey()).append(EQUALS).append(prop.getValue());
				lines.add(buffer.toString());
			}
		}
		return lines;
	}

	/**
	 * A child with a blank node name still contributes a line, which is empty.
	 */
	private static List<String> handleArray(ConfigurationData data) {
		List<String> lines = new ArrayList<String>();
		String key;
		StringBuffer buffer = null;
		for (ConfigurationData childData : data.getConfigurationData()) {
			buffer = new StringBuffer();
			key = childData.getNode();
			if (StringUtils.trimToNull(key) != null) {
				buffer.append(key).append(EQUALS);
				// An empty configuration marks an intermediate level created by the reader, so
				// another bracket pair is opened and its sub-nodes are rendered inside it.
				if (childData.getConfiguration().isEmpty()) {
					// have sub nodes
					buffer.append(ARRAY_START);
					buffer.append(handleArray(key, childData));
					buffer.append(ARRAY_END);

					if (log.isDebugEnabled()) {
						log.debug(buffer.toString());
					}
				} else {
					for (EnvironmentPropertyHashMapEntryType map : childData.getConfiguration()) {
						buffer.append(handleMap(key, map)).append(LIST_SEPARATOR);
					}
					buffer = removeEndListSeparator(buffer);
					if (log.isDebugEnabled()) {
						log.debug(buffer.toString());
					}
				}
			}
			lines.add(buffer.toString());
		}
		return lines;
	}

	/**
	 * Renders each top-level child the same way as handleArray, but returns it as a property whose
	 * value is the bracketed text without the 'key = ' prefix.
	 */
	public static List<EnvironmentProperty> handleArrayAsList(ConfigurationData data) {
		List<EnvironmentProperty> props = new ArrayList<EnvironmentProperty>();
		String key;
		StringBuffer buffer = null;
		for (ConfigurationData childData : data.getConfigurationData()) {
			buffer = new StringBuffer();
			key = childData.getNode();
			if (StringUtils.trimToNull(key) != null) {
				if (childData.getConfiguration().isEmpty()) {
					// have sub nodes
					buffer.append(ARRAY_START);
					buffer.append(handleArray(key, childData));
					buffer.append(ARRAY_END);

					if (log.isDebugEnabled()) {
						log.debug(buffer.toString());
					}
				} else {
					for (EnvironmentPropertyHashMapEntryType map : childData.getConfiguration()) {
						buffer.append(handleMap(key, map)).append(LIST_SEPARATOR);
					}
					buffer = removeEndListSeparator(buffer);
					if (log.isDebugEnabled()) {
						log.debug(buffer.toString());
					}
				}
			}
			props.add(new EnvironmentProperty(key, buffer.toString()));
		}
		return props;
	}

	/**
	 * Joins the rendered sub-nodes of data with commas. key is only tested for being blank and is
	 * passed down unchanged, so sub-node names never appear in the output.
	 */
	private static String handleArray(String key, ConfigurationData data) {
		StringBuffer buffer = new StringBuffer();
		for (ConfigurationData childData : data.getConfigurationData()) {
			if (StringUtils.trimToNull(key) != null) {
				if (buffer.length() > 0) {
					buffer.append(LIST_SEPARATOR);
				}
				if (childData.getConfiguration().isEmpty()) {
					// have sub nodes
					buffer.append(ARRAY_START);
					buffer.append(handleArray(key, childData));
					buffer.append(ARRAY_END);
				} else {
					for (EnvironmentPropertyHashMapEntryType map : childData.getConfiguration()) {
						buffer.append(handleMap(key, map)).append(LIST_SEPARATOR);
					}
					buffer = removeEndListSeparator(buffer);
					if (log.isDebugEnabled()) {
						log.debug(buffer.toString());
					}
				}
			}
		}
		return buffer.toString();
	}

	/**
	 * Writes the values of one group as '[v1,v2]' in list order; a null or empty group gives an
	 * empty string.
	 */
	private static String handleMap(String key, EnvironmentPropertyHashMapEntryType map) {
		StringBuffer buffer = new StringBuffer();
		if (map != null && map.getValue() != null && !map.getValue().isEmpty()) {
			buffer.append(ARRAY_START);

			for (EnvironmentProperty prop : map.getValue()) {
				buffer.append(prop.getValue()).append(LIST_SEPARATOR);
			}
			buffer = removeEndListSeparator(buffer);

			buffer.append(ARRAY_END);
		}
		if (log.isDebugEnabled()) {
			log.debug(buffer.toString());
		}
		return buffer.toString();
	}

	/**
	 * Removes one trailing comma if present, returning a new buffer in that case and the given one
	 * otherwise.
	 */
	private static StringBuffer removeEndListSeparator(StringBuffer buffer) {
		String line = buffer.toString();
		if (line.endsWith(LIST_SEPARATOR)) {
			buffer = new StringBuffer(line.substring(0, line.length() - 1));
		}
		return buffer;
	}

}
