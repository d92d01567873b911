package com.htc.cs.util;

import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.InjectableValues;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Json utils to make objects to/from json easy
 * <p/>
 * Wrapper around the Jackson library.
 */
public class JsonUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(JsonUtils.class);

    private JsonUtils() {
    }

    /**
     * Parse JSON into an object. Exceptions are logged, and null is returned.
     *
     * @param jsonPayload Json representation of the target object
     * @param clazz       Class of the target object
     * @return Instance of the supplied class
     */
    public static <T> T safeParseJson(String jsonPayload, Class<T> clazz) {
        // A null preprocessor means no injectable values.
        return safeParseJson(jsonPayload, clazz, null);
    }

    /**
     * Parse JSON into an object
     *
     * @param jsonPayload Json representation of the target object
     * @param clazz       Class of the target object
     * @return Instance of the supplied class
     * @throws IOException JSON exception
     */
    public static <T> T parseJson(String jsonPayload, Class<T> clazz) throws IOException {
        return parseJson(jsonPayload, clazz, null);
    }

    /**
     * Parse JSON into an object. Exceptions are logged, and null is returned.
     * Preprocessor allows injecting of extra object values, similar to spring injection.
     * <p/>
     * Preprocessor is usually helpful when JSON does not contain the required information to build the object:
     * <p/>
     * class MyParent extends MyCommon {
     * <p/>
     * private Map<String, Object> params;
     * <p/>
     * ...
     * }
     * <p/>
     * class MyChild extends MyParent {
     * <p/>
     * // an object instance (another class, which is not being scanned by Jackson)
     * private AnotherClass another;
     * <p/>
     * public MyChild(Map<String, Object> params, AnotherClass another) {
     * super(params);
     * this.another = another;
     * }
     * <p/>
     * ...
     * }
     * <p/>
     * MyConfig c = new MyConfig(appConfigParams, new AnotherClass());
     * MyChild mc = parseJson(jsonStr, MyChild.class, c);
     *
     * @param jsonPayload  Json representation of the target object
     * @param clazz        Class of the target object
     * @param preprocessor Preprocessor that can inject extra object values
     * @return Instance of the supplied class
     */
    public static <T> T safeParseJson(String jsonPayload, Class<T> clazz, InjectableValues preprocessor) {
        // Stays null on failure, so a null result can mean a parse error, an empty payload or a
        // JSON "null".
        T result = null;
        try {
            result = parseJson(jsonPayload, clazz, preprocessor);
        } catch (Throwable t) {
            // Throwable is caught, so runtime exceptions from the target class's constructors or
            // setters also end up here.
            LOGGER.error("Exception during JSON de-serialization of [{}] into class={}: {}", jsonPayload, clazz.getName(), t);
        }
        return result;
    }

    /**
     * Parse JSON into an object
     * Preprocessor allows injecting of extra object values, similar to spring injection.
     * <p/>
     * Preprocessor is usually helpful when JSON does not contain the required information to build the object:
     * <p/>
     * class MyParent extends MyCommon {
     * <p/>
     * private Map<String, Object> params;
     * <p/>
     * ...
     * }
     * <p/>
     * class MyChild extends MyParent {
     * <p/>
     * // an object instance (another class, which is not being scanned by Jackson)
     * private AnotherClass another;
     * <p/>
     * public MyChild(Map<String, Object> params, AnotherClass another) {
     * super(params);
     * this.another = another;
     * }
     * <p/>
     * ...
     * }
     * <p/>
     * MyConfig c = new MyConfig(appConfigParams, new AnotherClass());
     * MyChild mc = parseJson(jsonStr, MyChild.class, c);
     *
     * @param jsonPayload  Json representation of the target object
     * @param clazz        Class of the target object
     * @param preprocessor Preprocessor that can inject extra object values
     * @return Instance of the supplied class, or null if the payload is empty
     * @throws IOException JSON exception
     */
    public static <T> T parseJson(String jsonPayload, Class<T> clazz, InjectableValues preprocessor) throws IOException {
        // A null or empty payload returns null without touching Jackson or throwing.
        if (TextUtils.isEmpty(jsonPayload)) {
            return null;
        }
        // A new factory and mapper are built on each call, so no configuration or state is shared
        // between calls.
        JsonFactory jsonFactory = new JsonFactory();
        // The parser closes its input source once parsing ends.
        jsonFactory.configure(JsonParser.Feature.AUTO_CLOSE_SOURCE, true);

        ObjectMapper mapper = new ObjectMapper(jsonFactory);
        ObjectReader reader = mapper.reader(clazz);
        if (preprocessor != null) {
            // with() returns a new reader rather than changing this one, so the result must be
            // reassigned.
            reader = reader.with(preprocessor);
        }
        // A payload of the JSON literal null yields null here.
        return reader.readValue(jsonPayload);
    }

    /**
     * Parse JSON into a Map. Exceptions are logged, and an empty Map is returned.
     *
     * @param jsonPayload Json representation of the target object
     * @return Map populated with the supplied Json
     */
    public static Map<String, Object> safeParseJsonAsMap(String jsonPayload) {
        Map<String, Object> result;
        try {
            result = parseJsonAsMap(jsonPayload);
        } catch (Throwable t) {
            LOGGER.error("Exception during JSON de-serialization of [{}]: {}", jsonPayload, t);
            // Collections.emptyMap is immutable, so callers that put into the result get
            // UnsupportedOperationException.
            result = Collections.emptyMap();
        }
        return result;
    }

    /**
     * Parse JSON into a Map.
     *
     * @param jsonPayload Json representation of the target object
     * @return Map populated with the supplied Json
     * @throws IOException JSON exception
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> parseJsonAsMap(String jsonPayload) throws IOException {
        JsonFactory jsonFactory = new JsonFactory();
        ObjectMapper mapper = new ObjectMapper(jsonFactory);

        // The anonymous TypeReference subclass keeps the Map<String, Object> type at runtime.
        // Unlike parseJson there is no empty check, so an empty string makes Jackson throw.
        return mapper.readValue(jsonPayload, new TypeReference<Map<String, Object>>() {
        });
    }

    /**
     * Convert an Object to a Json string. The object is not pretty-printed.
     * Exceptions are logged, and "{}" is returned.
     *
     * @param thing Thing to convert
     * @return Json representation of the supplied thing
     */
    public static String safeToJson(Object thing) {
        // Compact output, with no indentation or line breaks.
        return safeToJson(thing, false);
    }

    /**
     * Convert an Object to a Json string. Exceptions are logged, and "{}" is returned.
     *
     * @param thing       Thing to convert
     * @param prettyPrint True if the returned Json should be pretty printed
     * @return Json representation of the supplied thing
     */
    public static String safeToJson(Object thing, boolean prettyPrint) {
        String result;
        try {
            result = toJson(thing, prettyPrint);
        } catch (Throwable t) {
            LOGGER.error("Exception during JSON serialization of [{}]: {}", thing, t);
            // This fallback looks the same as a real object with no properties.
            result = "{}";
        }
        return result;
    }

    /**
     * Convert an Object to a Json string. The object is not pretty-printed.
     *
     * @param thing Thing to convert
     * @return Json representation of the supplied thing
     * @throws IOException JSON exception
     */
    public static String toJson(Object thing) throws IOException {
        return toJson(thing, false);
    }

    /**
     * Convert an Object to a Json string
     *
     * @param thing       Thing to convert
     * @param prettyPrint True if the returned Json should be pretty printed
     * @return Json representation of the supplied thing
     * @throws IOException JSON exception
     */
    public static String toJson(Object thing, boolean prettyPrint) throws IOException {
        JsonFactory jsonFactory = new JsonFactory();
        // The generator closes its output target once writing ends.
        jsonFactory.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, true);

        ObjectMapper mapper = new ObjectMapper(jsonFactory);
        if (prettyPrint) {
            // The output is multi-line and indented.
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(thing);
        }
        return mapper.writeValueAsString(thing);
    }

    /**
     * Json pretty printer
     *
     * @param json json input string
     * @return Pre-formatted String if the supplied Json, or "{}" if an exception occurs
     */
    public static String prettyPrintJson(String json) {
        String result;
        try {
            ObjectMapper mapper = new ObjectMapper();
            // The input must be a top-level JSON object. An array or scalar fails here, and "{}"
            // is returned.
            Map<String, Object> itemMap = mapper.readValue(json, new TypeReference<Map<String, Object>>() {
            });

            // Reconstruct - pretty print
            JsonFactory jsonFactory = new JsonFactory();
            // The output is rebuilt from the parsed map, so any formatting in the input is
            // discarded.
            ObjectMapper pMapper = new ObjectMapper(jsonFactory);
            result = pMapper.writerWithDefaultPrettyPrinter().writeValueAsString(itemMap);
        } catch (Throwable t) {
            // Only the exception text is logged, not the input JSON.
            LOGGER.error("Exception during JSON pretty print: {}", t.toString());
            result = "{}";
        }
        return result;
    }
}
