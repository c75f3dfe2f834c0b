/*
 * Reads and rewrites the whole properties file on each call. loadSecureData parses it, giving an
 * empty set when the file is absent and null on any failure, and saveSecureData writes it back.
 * getSecureProperties strips the node prefix from matching keys, and setSecureProperties replaces
 * the node's whole set, dropping keys the new map omits. enhanceSecureProperties instead layers
 * environment variable values onto a caller's map, first by connection and then by environment and
 * connection, so the more specific variable wins.
 */
package com.elridor.core.support.java;

import com.elridor.core.model.base.api.IHasSecureStoreLocation;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stores sensitive key/value pairs per node in a properties file at the
 * secure store location. Keys are stored as "nodeId.propertyName".
 */
public class SecureStorageSupport
{

	public static final String CLASS_CONNECTION_URLS = "ConnectionUrls";

	/**
	 * Returns a map of key/value pairs for the node.
	 */
	public static Map<String, String> getSecureProperties(IHasSecureStoreLocation secureStoreLocationProvider, String storageClass, String nodeId)
	{
		// A null node gives null, while a missing or unreadable file gives an empty map.
		if (nodeId == null)
		{
			return null;
		}

		Map<String, String> resultMap = new HashMap<>();
		Properties properties = loadSecureData(secureStoreLocationProvider);

		if (properties == null)
		{
			return resultMap;
		}

		for (Map.Entry<Object, Object> entry : properties.entrySet())
		{
			// Example: node n1 and the entry n1.user=a give user=a; a key n10.user is skipped
			// because the dot is part of the prefix.
			if (entry.getKey().toString().startsWith(nodeId + "."))
			{
				resultMap.put(entry.getKey().toString().
					substring(nodeId.length() + 1), entry.getValue().toString().toString());
			}
		}

		return resultMap;
	}

	private static Properties loadSecureData(IHasSecureStoreLocation secureStoreLocationProvider)
	{
		Properties result = new Properties();
		try
		{
			File secureFile = new File(secureStoreLocationProvider.getSecureStoreUrl().toURI());
			// A missing file counts as an empty set rather than a failure, so the first save
			// creates it.
			if (!secureFile.exists())
			{
				return result;
			}

			try (FileReader reader = new FileReader(secureFile))
			{
				result.load(reader);
			}
		}
		catch (Exception ex)
		{
			// Any failure, including a URL that does not convert to a file URI, prints the trace
			// and returns null, and both callers then stop without further action.
			ex.printStackTrace();
			return null;
		}

		return result;
	}

	private static void saveSecureData(IHasSecureStoreLocation secureStoreLocationProvider, Properties data)
	{
		try
		{
			File secureFile = new File(secureStoreLocationProvider.getSecureStoreUrl().toURI());
			try (FileWriter writer = new FileWriter(secureFile))
			{
				data.store(writer, null);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Sets the map of key/value pairs for the node.
	 */
	public static void setSecureProperties(IHasSecureStoreLocation secureStoreLocationProvider, String storageClass, String nodeId, Map<String, String> secureProperties)
	{
		if (nodeId == null)
		{
			return;
		}

		Properties properties = loadSecureData(secureStoreLocationProvider);
		// A failed load writes nothing, so a file that could not be read is not overwritten with
		// this node's entries alone.
		if (properties == null)
		{
			return;
		}
		// The node's existing keys are collected, and those the new map does not name are deleted
		// after the writes, so the node ends up with exactly the given entries.
		List<String> unmatchedList = new ArrayList<>();
		for (Map.Entry<Object, Object> entry : properties.entrySet())
		{
			if (entry.getKey().toString().startsWith(nodeId + "."))
			{
				unmatchedList.add(entry.getKey().toString());
			}
		}

		for (Map.Entry<String, String> entry : secureProperties.entrySet())
		{
			String nodeKey = nodeId + '.' + entry.getKey();
			properties.put(nodeKey, entry.getValue());
			unmatchedList.remove(nodeKey);
		}

		for (String unmatched : unmatchedList)
		{
			properties.remove(unmatched);
		}

		saveSecureData(secureStoreLocationProvider, properties);
	}

	public static Map<String, String> enhanceSecureProperties(
		Map<String, String> securePropertiesMap,
		String connectionClass,
		String environmentName,
		String connectionName,
		String... propertyNames)
	{
		// Variable names are the fixed prefix, class, connection and property joined by
		// underscores, e.g. ..._C_X_user, then ..._C_E_X_user when an environment is given.
		String propertyPrefix = "PROVAR_" + connectionClass + "_" + connectionName;
		setSecureProperties(securePropertiesMap, propertyPrefix, propertyNames);

		if (!StringSupport.isNullOrEmpty(environmentName))
		{
			propertyPrefix = "PROVAR_" + connectionClass + "_" + environmentName + "_" + connectionName;
			setSecureProperties(securePropertiesMap, propertyPrefix, propertyNames);
		}

		return securePropertiesMap;
	}

	private static void setSecureProperties(
		Map<String, String> secureProperties,
		String propertyPrefix,
		String[] propertyNames)
	{
		for (String property : propertyNames)
		{
			String value = System.getenv(propertyPrefix + "_" + property);
			// An unset or empty variable leaves the map's existing value for that property in
			// place.
			if (!StringSupport.isNullOrEmpty(value))
			{
				secureProperties.put(property, value);
			}
		}
	}
}
