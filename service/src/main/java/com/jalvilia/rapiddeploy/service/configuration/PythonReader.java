/*
 * Parses a Python-style configuration script, line by line, into a ConfigurationData that holds a
 * flat list of scalar assignments plus a tree of child nodes, one per list-valued assignment. read
 * drives the scan. Scalar assignments go through registerProperty into a list and a map keyed by
 * name. List literals, possibly spread over several lines, go to handleArray. Lines of the form
 * name.append(...) go to handleAppend, which extends the node an earlier list created. List values
 * are keyed by joining the node name and position indexes with underscores, so an append must read
 * the last index to continue the numbering; the only working state lives in read's locals and the
 * ConfigurationData being built.
 */
package com.jalvilia.rapiddeploy.service.configuration;

import com.jalvilia.rapiddeploy.domain.control.ConfigurationData;
import com.jalvilia.rapiddeploy.domain.control.EnvironmentPropertyHashMapEntryType;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PythonReader {

	private static final Log log = LogFactory.getLog(PythonReader.class);

	/**
	 * Only a line whose very first character is this is skipped as a comment; read checks the raw,
	 * untrimmed line, so an indented comment line is handled like any other line.
	 */
	private static final String COMMENT_PREFIX = "#";
	private static final String ARRAY_START = "[";
	private static final String ARRAY_END = "]";
	private static final String LIST_SEPARATOR = ",";
	private static final String EQUALS = "=";
	/**
	 * read tests for this before EQUALS, so any line containing it, even an assignment, is treated
	 * as an append.
	 */
	private static final String APPEND_START = ".append(";
	private static final String APPEND_END = ")";
	/**
	 * Joins node names and position indexes in generated keys, e.g. servers_0_1; findLastKeyInt
	 * reads the number after the last one.
	 */
	private static final String NAME_SEPARATOR = "_";
	// separator between nested arrays, e.g. "], ["
	private static final Pattern PATTERN = Pattern.compile("\\]\\s*,\\s*\\[");
	// the text before a comment: a hash outside double-quoted strings
	private static final Pattern COMMENT_PATTERN = Pattern.compile("^((?:[^\"#]|\"[^\"]*\")*)#");

	/**
	 * Demo entry point: parses a sample file under src/test/resources, prints the lines
	 * PythonWriter.createStringArray builds from the result, and logs any failure instead of
	 * rethrowing it.
	 */
	public static void main(String[] args) {

		try {
			ConfigurationData data = read(new File(
					"src/test/resources/node01.server01.AppServer01.sampleapplication.py"));
			List<String> strings = PythonWriter.createStringArray(data);
			for (String string : strings) {
				System.out.println(string);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

	}

	private PythonReader() {
		super();
	}

	/**
	 * Reads the whole file into memory, then walks its lines once. While isArray is set, lines are
	 * joined onto arrayString until the brackets balance. Otherwise each line must be blank, a
	 * comment, an append call or a key=value assignment, and anything else aborts with
	 * RapidDeployException.
	 */
	public static ConfigurationData read(File pyFile) throws RapidDeployException {
		ArrayList<String> strings = null;
		try {
			// Any failure while reading, checked or unchecked, is wrapped together with the file
			// name.
			strings = FileServices.readFile(pyFile.getAbsolutePath());
		} catch (Exception e) {
			throw new RapidDeployException("Could not read python file: " + pyFile.getName(), e);
		}

		boolean isArray = false;
		// Net count of '[' minus ']' in the open multi-line list; the list ends on the first line
		// that does not end in a comma and would bring this to zero or below.
		int openBracketcounter = 0;
		StringBuffer arrayString = null;
		String arrayKey = null;
		ConfigurationData data = new ConfigurationData();
		Map<String, EnvironmentProperty> propertyMap = new HashMap<String, EnvironmentProperty>();
		List<EnvironmentProperty> propertylist = new ArrayList<EnvironmentProperty>();

		for (String string : strings) {

			if (StringUtils.isNotBlank(string) && !Strings.CI.startsWith(string, COMMENT_PREFIX)) {

				// Continuation of a multi-line list. For servers = [ then 'a', then 'b' then ],
				// the first line opens with counter 1. 'a', ends with a comma and is appended. 'b'
				// keeps the counter at 1, so it is appended. The ] brings the counter to 0, so
				// ['a','b'] goes to handleArray. Lines are trimmed and joined with no separator,
				// and their trailing comments are kept.
				if (isArray) {
					// Cannot become null here, because blank lines were skipped above.
					string = StringUtils.trimToNull(string);
					if (string.endsWith(LIST_SEPARATOR)) {
						openBracketcounter += StringUtils.countMatches(string, ARRAY_START)
								- StringUtils.countMatches(string, ARRAY_END);
						arrayString.append(string);
					}

					else if (openBracketcounter + StringUtils.countMatches(string, ARRAY_START)
							- StringUtils.countMatches(string, ARRAY_END) > 0) {
						openBracketcounter += StringUtils.countMatches(string, ARRAY_START)
								- StringUtils.countMatches(string, ARRAY_END);
						arrayString.append(string);
					}

					else {
						arrayString.append(string);
						if (log.isDebugEnabled()) {
							log.debug("INPUT: " + arrayKey + EQUALS + arrayString.toString());
						}
						handleArray(arrayKey, arrayString.toString(), data);
						isArray = false;
						arrayString = null;
						arrayKey = null;
					}
				} else if (string.contains(APPEND_START)) {
					handleAppend(data, string);
				} else if (Strings.CS.contains(string, EQUALS)) {

					// Key and value are split at the first '=', so a value may itself contain '=';
					// a missing key or value makes the line a parse error.
					String key = StringUtils.trimToNull(StringUtils.substringBefore(string, EQUALS));

					String value = StringUtils.trimToNull(StringUtils.substringAfter(string, EQUALS));
					if (key != null && value != null) {
						// Cuts a trailing comment: for x = "a#b" # note the value becomes "a#b".
						// Only double quotes protect a '#', and x = # note leaves a null value
						// that is rejected below.
						Matcher comment = COMMENT_PATTERN.matcher(value);
						if (comment.find()) {
							value = StringUtils.trimToNull(comment.group(1));
						}

						if (value != null) {
							// A value not starting with '[' is stored as written, quotes included,
							// as a flat property.
							if (!Strings.CS.startsWith(value, ARRAY_START)) {
								if (log.isDebugEnabled()) {
									log.debug("INPUT: " + string);
								}
								registerProperty(propertylist, propertyMap, new EnvironmentProperty(key, value));
							}

							else { // array value
								// Starts buffering when the brackets do not balance or the whole
								// line ends with a comma, carrying the imbalance into
								// openBracketcounter; a list complete on one line is handled at
								// once.
								if (StringUtils.countMatches(value, ARRAY_START) != StringUtils.countMatches(value,
										ARRAY_END) || Strings.CS.endsWith(string, LIST_SEPARATOR)) {
									openBracketcounter = StringUtils.countMatches(value, ARRAY_START)
											- StringUtils.countMatches(value, ARRAY_END);
									isArray = true;
									arrayKey = key;
									arrayString = new StringBuffer(value);
								} else {
									if (log.isDebugEnabled()) {
										log.debug("INPUT: " + key + EQUALS + value);
									}
									handleArray(key, value, data);
								}
							}
						} else {
							log.fatal(string);
							throw new RapidDeployException("Could not parse python file: " + pyFile.getName()
									+ ", error at line containing: " + string);
						}
					} else {
						log.fatal(string);
						throw new RapidDeployException("Could not parse python file: " + pyFile.getName()
								+ ", error at line containing: " + string);
					}
				} else {
					// A non-blank, non-comment line with neither '=' nor .append( is an error.
					log.fatal(string);
					throw new RapidDeployException("Could not parse python file: " + pyFile.getName()
							+ ", error at line containing: " + string);
				}
			}
		}
		// Only scalar properties go into this list; list values live in the child nodes
		// handleArray added to data. A list still open at the end of the file is never passed to
		// handleArray.
		data.setConfigurationList(propertylist);
		return data;
	}

	/**
	 * The text before .append( must equal a top-level node name exactly, surrounding spaces
	 * included. One closing parenthesis is stripped from the argument, and with no matching node
	 * the line has no effect.
	 */
	private static void handleAppend(ConfigurationData data, String string) {
		int index = string.indexOf(APPEND_START);
		String variableName = string.substring(0, index);
		String array = StringUtils.trimToNull(string.substring(index + APPEND_START.length(), string.length()));

		if (Strings.CS.endsWith(array, APPEND_END)) {
			array = array.substring(0, array.length() - 1);
		}
		List<ConfigurationData> dataList = data.getConfigurationData();

		for (ConfigurationData configurationData : dataList) {
			if (log.isDebugEnabled()) {
				log.debug("Node:" + configurationData.getNode());
			}
			if (variableName.equals(configurationData.getNode())) {
				handleAppendData(configurationData, array);
				// Moves the updated node to the end of the top-level list; the break right after
				// ends the loop over the list that was just changed.
				dataList.remove(configurationData);
				dataList.add(configurationData);
				break;
			}
		}
	}

	/**
	 * Returns the value entries of the node that findParent picks.
	 */
	private static List<EnvironmentPropertyHashMapEntryType> findPropertyMapList(ConfigurationData configurationData) {
		ConfigurationData thisData = findParent(null, configurationData);
		if (thisData == null) {
			return configurationData.getConfiguration();
		} else {
			return thisData.getConfiguration();
		}
	}

	private static String findNodeName(ConfigurationData configurationData) {
		ConfigurationData thisData = findParent(null, configurationData);
		if (thisData == null) {
			return configurationData.getNode();
		} else {
			return thisData.getNode();
		}
	}

	/**
	 * Follows first children down from child while a node has no configuration entries, and stops
	 * at the first node that has some or at a node without children. The loop body returns on its
	 * first pass, so only the first child at each level is visited.
	 */
	private static ConfigurationData findParent(ConfigurationData parent, ConfigurationData child) {
		if (child.getConfiguration().isEmpty()) {
			for (ConfigurationData configurationData : child.getConfigurationData()) {
				parent = child;
				return findParent(parent, configurationData);
			}
		}
		return child;
	}

	/**
	 * Returns one more than the number after the last underscore, or 0 when that text is not a
	 * number. For example, db_0_2 gives 3, while db gives 0 because the whole key is read.
	 */
	private static int findLastKeyInt(String lastKey) {

		int index = lastKey.lastIndexOf(NAME_SEPARATOR);
		String num = lastKey.substring(index + 1, lastKey.length());
		if (NumberUtils.isCreatable(num)) {
			index = Integer.parseInt(num) + 1;
		} else {
			index = 0;
		}
		return index;
	}

	/**
	 * All three branches store the property through putProperty; they differ only in the debug
	 * message, which masks the value when the property is in password format.
	 */
	private static void registerProperty(List<EnvironmentProperty> propList,
			Map<String, EnvironmentProperty> propertyMap, EnvironmentProperty prop) {
		if (Strings.CS.startsWith(prop.getValue(), "\"")) {
			if (log.isDebugEnabled()) {
				log.debug("Is string value:  <" + prop.getKey() + ">, <"
						+ (prop.isPasswordFormat() ? "********" : prop.getValue()) + ">");
			}
			putProperty(propList, propertyMap, prop);
		} else if (NumberUtils.isCreatable(prop.getValue())) {
			if (log.isDebugEnabled()) {
				log.debug("Is number value:  <" + prop.getKey() + ">, <"
						+ (prop.isPasswordFormat() ? "********" : prop.getValue()) + ">");
			}
			putProperty(propList, propertyMap, prop);
		} else {
			if (log.isDebugEnabled()) {
				log.debug("Is variable value: <" + prop.getKey() + ">, <"
						+ (prop.isPasswordFormat() ? "********" : prop.getValue()) + ">");
			}
			putProperty(propList, propertyMap, prop);
		}
	}

	/**
	 * Keeps the first assignment of a key and drops later ones, so the list and map stay in step
	 * and the list keeps first-seen order.
	 */
	private static void putProperty(List<EnvironmentProperty> propList, Map<String, EnvironmentProperty> propertyMap,
			EnvironmentProperty prop) {
		if (!propertyMap.containsKey(prop.getKey())) {
			propertyMap.put(prop.getKey(), prop);
			propList.add(prop);
		}
	}

	/**
	 * Appends to the last value entry of the target node, keyed nodeName_lastIndex; that node must
	 * have at least one entry, or get(-1) throws.
	 */
	private static void handleAppendData(ConfigurationData configurationData, String arrayString) {

		List<EnvironmentPropertyHashMapEntryType> mapList = findPropertyMapList(configurationData);
		String nodeName = findNodeName(configurationData);

		int mapIndex = mapList.size() - 1;

		if (log.isDebugEnabled()) {
			log.debug(configurationData.getNode() + EQUALS + arrayString);
		}
		// The whole appended argument becomes one more value and is not split on commas.
		appendExistingList(mapList.get(mapIndex), arrayString, nodeName + NAME_SEPARATOR + Integer.toString(mapIndex));
	}

	/**
	 * Outer brackets are stripped. If a '[' remains, the text is cut at each ], [ boundary and
	 * every row becomes one entry keyed nodeName_(row + mapSize). For example, [[a, b], [c]]
	 * yields rows a, b and c as entries n_0 and n_1.
	 */
	private static void handleArray(String arrayString, List<EnvironmentPropertyHashMapEntryType> mapList,
			String nodeName, int mapSize) {
		String[] splits;
		if (arrayString.startsWith(ARRAY_START) && arrayString.endsWith(ARRAY_END)) {
			arrayString = stripStartAndEndArray(arrayString);
		}

		if (arrayString.contains(ARRAY_START)) {

			splits = PATTERN.split(arrayString);

			for (int j = 0; j < splits.length; j++) {

				createList(mapList, nodeName + NAME_SEPARATOR + Integer.toString(j + mapSize), splits[j]);
			}

		} else {

			createList(mapList, nodeName + NAME_SEPARATOR + Integer.toString(mapSize), arrayString);

		}
	}

	/**
	 * A row with a comma is split into numbered values under thisKey, a row without one goes to
	 * handleSingleString, and the resulting entry is added to mapList.
	 */
	private static void createList(List<EnvironmentPropertyHashMapEntryType> mapList, String thisKey,
			String arrayValue) {

		EnvironmentPropertyHashMapEntryType map = new EnvironmentPropertyHashMapEntryType();

		if (arrayValue.contains(LIST_SEPARATOR)) {

			if (map.getValue() == null || map.getValue().isEmpty()) {
				appendNewMap(map, thisKey, arrayValue);
			} else {
				appendExistingMap(map, thisKey, arrayValue);
			}
		} else {
			handleSingleString(map, thisKey, arrayValue);
		}
		mapList.add(map);
	}

	/**
	 * Makes max(depth, 1) nested nodes: the first, named key, goes under data, and each deeper one
	 * is named key_i. Only the deepest node gets value entries. For [[a, b], [c]], depth 2 gives
	 * nodes key and key_1, and key_1 holds key_1_0 (key_1_0_0=a, key_1_0_1=b) and key_1_1
	 * (key_1_1_0=c).
	 */
	private static void handleArray(String key, String arrayString, ConfigurationData data) {
		int arrayDepth = countArrayDepth(arrayString);

		ConfigurationData child = null;

		for (int i = 0; i < Math.max(arrayDepth, 1); i++) {
			if (child == null) {
				child = createConfiguationData(data);
				child.setNode(key);

			} else {
				child = createConfiguationData(child);
				child.setNode(key + NAME_SEPARATOR + Integer.toString(i));
			}
		}
		List<EnvironmentPropertyHashMapEntryType> mapList = new ArrayList<EnvironmentPropertyHashMapEntryType>();
		if (arrayDepth > 0) { // an empty list has no values
			// mapList is still empty here, so row numbering starts at 0.
			handleArray(arrayString, mapList, child.getNode(), mapList.size());
		}
		child.setConfiguration(mapList);
	}

	private static ConfigurationData createConfiguationData(ConfigurationData data) {
		ConfigurationData child;
		child = new ConfigurationData();
		data.addConfigurationData(child);
		return child;
	}

	/**
	 * Removes every leading '[' and trailing ']', trimming in between, so [ [a ] ] gives a. Some
	 * text must remain inside the brackets, because a null from trimToNull makes the next check
	 * throw.
	 */
	private static String stripStartAndEndArray(String arrayString) {
		boolean isArrayChar = true;
		arrayString = StringUtils.trimToNull(arrayString);
		if (arrayString.startsWith(ARRAY_START)) {
			do {
				isArrayChar = true;
				arrayString = StringUtils.trimToNull(StringUtils.stripStart(arrayString, ARRAY_START));
				if (!arrayString.startsWith(ARRAY_START)) {
					isArrayChar = false;
				}
			} while (isArrayChar);
		}
		if (arrayString.endsWith(ARRAY_END)) {
			do {
				isArrayChar = true;
				arrayString = StringUtils.trimToNull(StringUtils.stripEnd(arrayString, ARRAY_END));
				if (!arrayString.endsWith(ARRAY_END)) {
					isArrayChar = false;
				}
			} while (isArrayChar);
		}
		return arrayString;
	}

	/**
	 * Counts nested outer bracket pairs that have content inside. ['a'] gives 1, [[a], [b]] gives
	 * 2 (the inner [a], [b] counts once more, and a], [b adds nothing), and [] or plain text gives
	 * 0.
	 */
	private static int countArrayDepth(String arrayString) {
		int depth = 0;

		arrayString = StringUtils.trimToNull(arrayString);
		if (arrayString != null && Strings.CS.startsWith(arrayString, ARRAY_START)
				&& arrayString.endsWith(ARRAY_END)) {

			arrayString = StringUtils.trimToNull(arrayString.substring(1, arrayString.length() - 1));
			if (arrayString != null) {
				depth++;
				depth = depth + countArrayDepth(arrayString);

			}
		}
		return depth;
	}

	/**
	 * Stores a comma-free row, untrimmed, as thisKey_0 when the entry has no values yet.
	 */
	private static void handleSingleString(EnvironmentPropertyHashMapEntryType map, String thisKey, String value) {

		String valueKey = thisKey + NAME_SEPARATOR + Integer.toString(0);

		if (map.getValue() == null || map.getValue().isEmpty()) {
			List<EnvironmentProperty> props = new ArrayList<EnvironmentProperty>();
			props.add(new EnvironmentProperty(valueKey, value));
			map.setValue(props);

		} else {

			appendExistingList(map, value, valueKey);

		}

	}

	/**
	 * Adds the trimmed value under valueKey_n, where n is one past the number ending the entry's
	 * last key; last key servers_0_2 with valueKey servers_0 gives servers_0_3. The entry must
	 * already hold a value.
	 */
	private static void appendExistingList(EnvironmentPropertyHashMapEntryType map, String value, String valueKey) {
		List<EnvironmentProperty> propsList;
		String lastKey;
		int index;
		propsList = map.getValue();
		lastKey = propsList.get(propsList.size() - 1).getKey();
		index = findLastKeyInt(lastKey);
		valueKey = valueKey + NAME_SEPARATOR + Integer.toString(index);

		if (log.isDebugEnabled()) {
			log.debug("Key: " + valueKey + ", Value: " + value);
		}
		propsList.add(new EnvironmentProperty(valueKey, StringUtils.trimToNull(value)));
	}

	/**
	 * Continues the numbering of the entry's last value: each comma-separated part gets prefix_(k
	 * + index). With last key srv_0_1, index is 2 and the prefix is srv_0, so parts a and b become
	 * srv_0_2 and srv_0_3; a last key without a numeric suffix becomes the prefix itself.
	 */
	private static void appendExistingMap(EnvironmentPropertyHashMapEntryType map, String thisKey, String arrayValue) {
		String mapKey = map.getKey();

		mapKey = mapKey.substring(0, mapKey.indexOf(NAME_SEPARATOR));
		thisKey = mapKey.substring(0, thisKey.indexOf(NAME_SEPARATOR));

		if (map.getKey().startsWith(mapKey)) {
			List<EnvironmentProperty> props = map.getValue();
			String propKey;
			if (!props.isEmpty()) {
				EnvironmentProperty prop = props.get(props.size() - 1);
				propKey = prop.getKey();
				if (propKey.startsWith(thisKey)) {
					String lastKey = propKey;
					int index = findLastKeyInt(lastKey);
					String newKeyPrefix = lastKey.substring(0, lastKey.lastIndexOf(NAME_SEPARATOR));
					if (index == 0) {
						newKeyPrefix = lastKey;
					}

					String[] values = StringUtils.split(arrayValue, LIST_SEPARATOR);
					for (int k = 0; k < values.length; k++) {
						String valueKey = newKeyPrefix + NAME_SEPARATOR + Integer.toString(k + index);

						if (log.isDebugEnabled()) {
							log.debug("Key: " + valueKey + ", Value: " + values[k]);
						}

						props.add(new EnvironmentProperty(valueKey, StringUtils.trimToNull(values[k])));
					}
				}
			}
		}
	}

	/**
	 * Splits on commas into thisKey_0, thisKey_1 and so on, trimming each part. StringUtils.split
	 * treats adjacent commas as one, so a,,b yields just two values, and the entry's key is set to
	 * thisKey.
	 */
	private static void appendNewMap(EnvironmentPropertyHashMapEntryType map, String thisKey, String arrayValue) {
		List<EnvironmentProperty> props = new ArrayList<EnvironmentProperty>();
		String valueKey;
		String[] values = StringUtils.split(arrayValue, LIST_SEPARATOR);
		for (int k = 0; k < values.length; k++) {
			valueKey = thisKey + NAME_SEPARATOR + Integer.toString(k);

			if (log.isDebugEnabled()) {
				log.debug("Key: " + valueKey + ", Value: " + values[k]);
			}
			props.add(new EnvironmentProperty(valueKey, StringUtils.trimToNull(values[k])));
		}
		map.setKey(thisKey);
		map.setValue(props);
	}
}
