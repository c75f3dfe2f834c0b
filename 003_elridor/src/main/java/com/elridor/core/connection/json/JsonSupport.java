/*
 * Reads JSON files with Gson and turns them either into a set of dotted property names or into a
 * list of named value records; it also pulls single string values out of JSON response text. Both
 * file readers take the same path: createFileReaderForFile resolves the file, and
 * initMapToParseJson parses it and normalises the top level into a map. A recursive walker then
 * descends nested objects, building names such as "addr.city". Value records are created through
 * ValueFactory and, when a value manager is given, stored in it. Read and parse failures in the
 * file readers are rethrown as TestError, and empty JSON content yields null instead of a result.
 */
package com.elridor.core.connection.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.elridor.core.connection.FileParameterValueSourceUrl;
import com.elridor.core.model.base.api.INamedValueListValue;
import com.elridor.core.model.base.api.IValueListValue;
import com.elridor.core.model.base.api.IValueManager;
import com.elridor.core.model.base.api.exceptions.TestError;
import com.elridor.core.model.base.java.ValueFactory;
import com.elridor.core.support.java.MessageSupport;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 *
 *         Provides the actual interaction with Json files
 *
 */
public class JsonSupport {
    /**
     * Key under which a top-level array, a primitive, or an object holding any primitive value is
     * wrapped, so that callers get a map of key to list or object.
     */
    private static final String DEFAULT_JSON_KEY = "defaultJsonKey";
    /**
     * Joins a parent path and a child key into a nested property name, e.g. "addr" and "city" give
     * "addr.city".
     */
    private static final String STRING_DOT = ".";

    /**
     * Reads a Json file and collects the names of all its properties.
     *
     * @param valueManager
     * @param projectPath
     * @param url
     * @return the property names, or null if the Json content is empty
     */
    public static Set<String> fillPropertyNamesOfJsonFile(IValueManager valueManager, String projectPath, FileParameterValueSourceUrl url) {
        Set<String> properties = new HashSet<String>();

        // Try-with-resources closes the reader whether parsing succeeds or throws; the file path
        // may be absolute or relative to projectPath.
        try (FileReader fileReader = createFileReaderForFile(projectPath, url.getFilePath())) {
            Map<String, Object> map = initMapToParseJson(fileReader);

            // A null map comes from Gson returning null for empty content, so an empty file gives
            // null here rather than an empty set.
            if (map == null) {
                // May happen if JSON content is empty
                return null;
            }

            // With initialCall true, top-level keys, including defaultJsonKey, are not used as
            // name prefixes: {"users":[{"name":"a","addr":{"city":"x"}}]} gives
            // {"name","addr.city"}.
            fillPropertiesForGivenMapRecord(properties, map, "", true);

            return properties;
        } catch (JsonSyntaxException | JsonIOException | IOException e) {
            // A missing file raises FileNotFoundException, which is an IOException and also ends
            // up here.
            throw new TestError(JsonSupport.class, "fillPropertyNamesOfJsonFile", "findPropertyNames",
                    "Error while reading/parsing the Json File.  File: {1}, Cause: {2}", projectPath,
                    MessageSupport.getExceptionMessages(e));
        }
    }

    /**
     * An absolute filePath is opened as is, and a relative one is resolved against projectPath,
     * e.g. "data/users.json" under "/work/proj" opens "/work/proj/data/users.json". FileReader
     * decodes with the platform default charset.
     */
    private static FileReader createFileReaderForFile(String projectPath, String filePath) throws FileNotFoundException {
        FileReader fileReader = null;

        if (new File(filePath).isAbsolute()) {
            fileReader = new FileReader(filePath);
        } else {
            fileReader = new FileReader(new File(projectPath, filePath));
        }

        return fileReader;
    }

    /**
     * Reads a Json file and finds all the Values that are in (Named)ValueListValue
     * form. Format
     *
     * @param valueManager
     * @param projectPath
     * @param path
     * @return IValueListValue
     */
    public static IValueListValue fillPropertyValuesOfJsonFile(IValueManager valueManager, String projectPath, String path) {
        // The root list receives one named value list per JSON record and is stored in the value
        // manager only after all records are added.
        IValueListValue rootLvl = ValueFactory.makeValueListValue();

        try (FileReader fileReader = createFileReaderForFile(projectPath, path)) {

            Map<String, Object> map = initMapToParseJson(fileReader);

            if (map == null) {
                // May happen if JSON content is empty
                return null;
            }


            // Top-level values here are lists or objects, because initMapToParseJson wraps any map
            // holding primitive values; null values match neither branch and are skipped.
            map.forEach((key, mapValue) -> {
                if (mapValue instanceof List) {
                    List<Object> listOfMap = (List) mapValue;

                    // Each list element becomes its own record and must be a JSON object, since
                    // readMapRecordAndCreateNamedValueList casts it to a Map; [{"id":1},{"id":2}],
                    // wrapped under defaultJsonKey, gives two records.
                    listOfMap.forEach((listNode) -> {
                        readMapRecordAndCreateNamedValueList(valueManager, rootLvl, listNode);
                    });
                } else if (mapValue instanceof Map) {
                    // A top-level object value becomes a single record.
                    Object mapConnectedWithJsonKey = mapValue;


                    readMapRecordAndCreateNamedValueList(valueManager, rootLvl, mapConnectedWithJsonKey);
                }
            });

        } catch (JsonSyntaxException | JsonIOException | IOException e) {
            throw new TestError(JsonSupport.class, "fillPropertyValuesOfJsonFile", "findJsonValues",
                    "Error while reading/parsing the Json File.  File: {1}, Cause: {2}", path,
                    MessageSupport.getExceptionMessages(e));
        }

        // With no value manager, the records are built and returned but stored nowhere.
        if (valueManager != null) {
            valueManager.storeValue(rootLvl);
        }

        return rootLvl;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> initMapToParseJson(FileReader fileReader)
            throws JsonSyntaxException, JsonIOException, FileNotFoundException {
        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.create();

        // Gson's untyped parsing maps JSON objects to Map, arrays to List, strings to String,
        // numbers to Double and booleans to Boolean; a reader already at end of input gives null.
        Object val = gson.fromJson(fileReader, Object.class);

        if (val == null) {
            // May happen if the JSON content is empty
            return null;
        }

        Map<String, Object> map = null;

        // A top-level object is used as the map only when doesMapConsistPrimitiveValues is false.
        // Arrays, primitives and objects with any primitive value are wrapped instead, so {"id":1}
        // becomes {defaultJsonKey: {"id":1}}.
        if (val instanceof Map && !doesMapConsistPrimitiveValues(val)) {
            map = (Map<String, Object>) val;
        } else {
            // Otherwise the parsed value is connected with the default key
            map = new HashMap<>();
            // Example: the top-level array [{"id":1}] becomes {defaultJsonKey: [{"id":1}]}, which
            // fillPropertyValuesOfJsonFile then splits into one record per element.
            map.put(DEFAULT_JSON_KEY, val);
        }

        return map;
    }

    /**
     * Null values count as neither primitive nor container, so {"a":null,"b":[1]} answers false
     * and is used unwrapped, while {"a":[1],"b":"x"} answers true.
     */
    @SuppressWarnings("unchecked")
    private static boolean doesMapConsistPrimitiveValues(Object val) {
        if (!(val instanceof Map)) {
            return false;
        }

        // True as soon as the map holds any value that is not a list or an object
        return ((Map<String, Object>) val).values()
                .stream()
                .anyMatch(value -> (value != null && !(value instanceof List) && !(value instanceof Map)));
    }

    /**
     * Builds one record from a JSON object. The record is stored in the value manager before its
     * values are filled, keys containing dots are quoted first, and the filled record is appended
     * to rootLvl. mapValue must be a Map, or the cast throws ClassCastException.
     */
    private static void readMapRecordAndCreateNamedValueList(IValueManager valueManager, IValueListValue rootLvl,
            Object mapValue) {
        INamedValueListValue nvlv = ValueFactory.makeNamedValueListValue();
        if (valueManager != null) {
            valueManager.storeValue(nvlv);
        }

        // Quoting keeps a literal key "a.b" apart from the nested path of {"a":{"b":...}}: the
        // first is named "\"a.b\"" and the second "a.b".
        Map<String, Object> newMap = handleDotCharacterInJsonKey((Map<String,Object>)mapValue);

        fillPropertyValuesForGivenMapRecord(nvlv, newMap, "");
        rootLvl.addValue(nvlv);
    }

    /**
     *
     * @param properties
     * @param map
     * @param parentName - Used to create the reference path of a Field (nested objects)
     * @param initialCall
     */
    @SuppressWarnings("unchecked")
    private static void fillPropertiesForGivenMapRecord(Set<String> properties, Map<String, Object> map,
            String parentName, boolean initialCall) {
        // initialCall applies only at the first level, where nested objects and lists of objects
        // start with an empty prefix so the top-level key names nothing; deeper down, each entry
        // key is appended to parentName.
        Iterator<Entry<String, Object>> iter = map.entrySet().iterator();

        while (iter.hasNext()) {
            Entry<String, Object> entry = iter.next();
            Object value = entry.getValue();

            if (value instanceof Map) {
                Map<String, Object> mapInnerObject = (Map<String, Object>)value;

                if (initialCall) {
                    fillPropertiesForGivenMapRecord(properties, mapInnerObject, "", false);
                } else {
                    String currParentName = getPropertyName(parentName, entry);

                    fillPropertiesForGivenMapRecord(properties, mapInnerObject, currParentName, false);
                }
            } else if (value instanceof List) {
                List<Object> listOfMap = (List<Object>)value;

                // A list is treated as a list of objects until its first non-object element. That
                // element records the list's own path once and the loop stops, so ["x","y"] under
                // "tags" adds just "tags".
                for (Object obj : listOfMap) {
                    if (obj instanceof Map) {
                        Map<String, Object> mapInsideList = (Map<String, Object>) obj;

                        if (initialCall) {
                            fillPropertiesForGivenMapRecord(properties, mapInsideList, "", false);
                        } else {
                            String currParentName = getPropertyName(parentName, entry);

                            fillPropertiesForGivenMapRecord(properties, mapInsideList, currParentName, false);
                        }
                    } else {
                        properties.add(getPropertyName(parentName, entry));
                        break;
                    }
                }
            } else {
                // Primitives and nulls become leaf names.
                properties.add(getPropertyName(parentName, entry));
            }
        }
    }

    private static String getPropertyName(String parentName, Entry<String, Object> entry) {
        // At the top level the parent is empty, and the bare key is returned.
        return (parentName.isEmpty() ? entry.getKey() : parentName + STRING_DOT + entry.getKey());
    }

    /**
     * Stores every leaf value of the map, naming nested values by their dotted path.
     */
    @SuppressWarnings("unchecked")
    private static void fillPropertyValuesForGivenMapRecord(INamedValueListValue nvlv, Map<String, Object> map,
            String parentQualifier) {
        // Nested objects recurse with the dotted path as qualifier, while lists and all other
        // values, including null, are stored whole under their path;
        // {"name":"a","addr":{"city":"x"},"tags":[1]} stores "name", "addr.city" and "tags".
        Iterator<Entry<String, Object>> iter = map.entrySet().iterator();

        while (iter.hasNext()) {
            Entry<String, Object> entry = iter.next();
            Object value = entry.getValue();

            if (value instanceof Map) {
                Map<String, Object> mapInnerObject = (Map<String, Object>)value;
                String currParentName = getPropertyName(parentQualifier, entry);

                fillPropertyValuesForGivenMapRecord(nvlv, mapInnerObject, currParentName);
            } else if (value instanceof List) {
                ValueFactory.storeValue(nvlv, getPropertyName(parentQualifier, entry), value, true);
            } else {
                ValueFactory.storeValue(nvlv, getPropertyName(parentQualifier, entry), value,
                        true);
            }
        }
    }

    public static JsonUrl parseUrl(String url) {
        // A null or empty url gives null, and a url not starting with "json:" raises TestError;
        // the remaining parsing is left to JsonUrl.fromPublicString.
        if (StringUtils.isEmpty(url)) {
            return null;
        }

        if (!JsonUrl.testUrlString(url)) {
            throw new TestError(JsonSupport.class, "parseUrl", "startWith", "Unrecognised url.  URL: {1}", url);
        }

        JsonUrl jsonUrl = new JsonUrl();
        jsonUrl.fromPublicString(url);

        return jsonUrl;
    }

    @SuppressWarnings("unused")
    private static void testPropertyNames(String newJson) {
        Set<String> properties = new HashSet<>();
        try {
            FileReader fileReader = new FileReader(newJson);
            Map<String, Object> map = initMapToParseJson(fileReader);

            fillPropertiesForGivenMapRecord(properties, map, "", true);
        }     catch (JsonSyntaxException | JsonIOException | FileNotFoundException e) {
            throw new TestError(JsonSupport.class, "fillPropertyNamesOfJsonFile", "findPropertyNames",
                    "Error while reading/parsing the Json File.  File: {1}, Cause: {2}", "",
                    MessageSupport.getExceptionMessages(e));
        }
    }

    /**
     *
     * Returns the value of the inputted json key. Returns null if the inputted json is empty.
     *
     * @param jsonFromResponse
     * @param jsonKey
     * @return
     */
    public static String getKeyValueFromJsonResponse(String jsonFromResponse, String jsonKey) {
        // Null or empty response text gives null without parsing.
        if (StringUtils.isEmpty(jsonFromResponse)) {
            return null;
        }

        // Text that is not a JSON object makes org.json throw JSONException.
        JSONObject jsonOb = new JSONObject(jsonFromResponse);

        // getString throws JSONException when the key is absent; only top-level keys are looked
        // up, with no dotted path resolution.
        return jsonOb.getString(jsonKey);
    }

   /**
    * Copies the map, quoting keys that contain a dot; nested maps are copied the same way.
    */
   private static Map<String, Object> handleDotCharacterInJsonKey(Map<String, Object> map) {
       // The result is a new HashMap, so the parsed map is left unchanged and key order is not
       // kept.
       HashMap<String, Object> updatedMap = new HashMap<>();
       Iterator<Entry<String, Object>> iter = map.entrySet().iterator();

       while (iter.hasNext()) {
           Entry<String, Object> entry = iter.next();
           String key = entry.getKey();

           if (entry.getKey().contains(".")) {
               // Example: key "a.b" becomes "\"a.b\"", and the quotes stay in the stored name.
               key = "\"" + key + "\"";
           }

           // Only directly nested maps are copied recursively; maps inside lists are put in
           // unchanged, dotted keys included.
           if (entry.getValue() instanceof Map<?, ?>) {
               updatedMap.put(key,
                       handleDotCharacterInJsonKey((Map<String, Object>)entry.getValue()));
           } else {
               updatedMap.put(key, entry.getValue());
           }

       }

       return updatedMap;
   }
}
