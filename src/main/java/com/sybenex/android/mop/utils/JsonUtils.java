/*
 * Converts between org.json values and Java collections, arrays and maps, and reads single values
 * out of JSON text. wrap is the shared conversion step: arrayToJson, collectionToJson, mapToJson
 * and sparseArrayToJson pass each element through it, and it calls back into them for nested
 * containers, so nesting is converted recursively. toMap and toList go the other way, turning
 * nested JSONObject and JSONArray values into HashMaps and ArrayLists. Several helpers log and
 * return an empty or default result on bad input rather than throw.
 */
package com.sybenex.android.mop.utils;

import android.text.TextUtils;
import android.util.SparseArray;

import com.sybenex.android.mop.apigate.NcJSONObject;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    private static final String TAG = JsonUtils.class.getSimpleName();

    /**
     * Works on arrays of primitives or of objects through reflection. A non-array argument throws
     * JSONException, and elements that wrap cannot convert are stored as null.
     */
    public static JSONArray arrayToJson(Object primitiveArray) throws JSONException {
        if (!primitiveArray.getClass().isArray()) {
            throw new JSONException("Not a primitive data: " + primitiveArray.getClass());
        }
        final int length = Array.getLength(primitiveArray);
        JSONArray json = new JSONArray();
        for (int i = 0; i < length; ++i) {
            json.put(wrap(Array.get(primitiveArray, i)));
        }
        return json;
    }

    /**
     * A null collection yields an empty array.
     */
    public static JSONArray collectionToJson(Collection collection) {
        JSONArray json = new JSONArray();
        if (collection != null) {
            final Iterator it = collection.iterator();
            while (it.hasNext()) {
                json.put(wrap(it.next()));
            }
        }
        return json;
    }

    /**
     * Returns null when the text is not valid JSON or the key is missing. An explicit JSON null
     * comes back as JSONObject.NULL, not as null.
     */
    private static Object getDataFromJson(String json, String key) {
        Object result = null;

        try {
            JSONObject jsonObj = new JSONObject(json);
            result = jsonObj.opt(key);
        } catch (JSONException e) {
            LogUtils.e(TAG, "Exception : ", e);
        }

        return result;
    }
    
    public static int getIntegerFromJson(String json, String key) {
        return getIntegerFromJson(json, key, 0);
    }

    /**
     * A missing key or unparsable text gives defaultValue. A present value is unboxed as an
     * Integer, so {"n":5} gives 5.
     */
    public static int getIntegerFromJson(String json, String key, int defaultValue) {
        Object intObj = getDataFromJson(json, key);
        if (intObj != null) {
            return (int) intObj;
        } else {
            return defaultValue;
        }
    }

    public static String getStringFromJson(String json, String key) {
        return getStringFromJson(json, key, null);
    }

    /**
     * An empty string counts as absent, so {"s":""} returns defaultValue.
     */
    public static String getStringFromJson(String json, String key, String defaultValue) {
        String result = (String) getDataFromJson(json, key);
        if (!TextUtils.isEmpty(result)) {
            return result;
        } else {
            return defaultValue;
        }
    }

    /**
     * Returns an empty HashMap for JSONObject.NULL, and also for null, because toMap then throws
     * and the exception is caught.
     */
    public static Map<String, Object> jsonToMap(JSONObject json) {
        try {
            if (json != JSONObject.NULL) {
                return toMap(json);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "Exception : ", e);
        }

        return new HashMap<String, Object>();
    }

    /**
     * Entries with a null key are skipped. Values pass through wrap, and a value that wrap turns
     * into null leaves its key out, since put with null removes the mapping.
     */
    public static JSONObject mapToJson(Map<?, ?> map) {
        final JSONObject json = new JSONObject();
        for (Map.Entry<?, ?> entry: map.entrySet()) {
            final String key = (String) entry.getKey();
            if (key == null) {
                continue;
            }
            final Object value = entry.getValue();
            try {
                json.put(key, wrap(value));
            } catch (JSONException e) {
                LogUtils.e(TAG, "JSONException : ", e);
            }
        }
        return json;
    }

    /**
     * Returns a new array without the element at position and leaves the input untouched. An
     * out-of-range position, such as 5 for three elements, copies all three.
     */
    public static JSONArray removeJSONArray(JSONArray jArray, int position) {
        JSONArray receipts = new JSONArray();
        try {
            for (int i = 0; i < jArray.length(); i++) {
                if (i != position) {
                    receipts.put(jArray.get(i));
                }
            }
        } catch (Exception e) {
            LogUtils.w(TAG, e);
        }

        return receipts;
    }

    /**
     * Integer keys become decimal string names, so key 7 becomes "7".
     */
    public static JSONObject sparseArrayToJson(SparseArray<?> array) {
        final JSONObject json = new JSONObject();
        for (int i = 0; i < array.size(); ++i) {
            final int key = array.keyAt(i);
            final Object value = array.get(key);
            try {
                json.put(String.valueOf(key), wrap(value));
            } catch (JSONException e) {
                LogUtils.e(TAG, "JSONException : ", e);
            }
        }
        return json;
    }

    /**
     * Elements that are not objects are skipped, so the list can be shorter than the array. Null
     * input gives an empty list.
     */
    public static List<JSONObject> toJsonObjectList(JSONArray jArray) {
        final List<JSONObject> list = new ArrayList<JSONObject>();
        if (jArray != null) {
            for (int i = 0, len = jArray.length(); i < len; ++i) {
                JSONObject jObj = jArray.optJSONObject(i);
                if (jObj != null) {
                    list.add(jObj);
                }
            }
        }
        return list;
    }

    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    /**
     * Values other than nested objects and arrays, including JSONObject.NULL, are stored
     * unchanged.
     */
    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = object.get(key);
            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Like toJsonObjectList, but each kept element is wrapped in a new NcJSONObject.
     */
    public static List<NcJSONObject> toNcJsonObjectList(JSONArray jArray) throws JSONException {
        final List<NcJSONObject> list = new ArrayList<NcJSONObject>();
        if (jArray != null) {
            for (int i = 0, len = jArray.length(); i < len; ++i) {
                JSONObject jObj = jArray.optJSONObject(i);
                if (jObj != null) {
                    list.add(new NcJSONObject(jObj));
                }
            }
        }
        return list;
    }

    /**
     * JSON types pass through first. Then collections, arrays and maps are converted recursively,
     * and boxed primitives and strings pass through. Any other class from a java.* package becomes
     * its toString() text, so a BigDecimal becomes its decimal digits. Everything else, and any
     * exception along the way, yields null.
     */
    private static Object wrap(Object object) {
        try {
            if (object == null) {
                return null;
            }
            if (object instanceof JSONArray || object instanceof JSONObject) {
                return object;
            }
            if (object instanceof Collection) {
                return collectionToJson((Collection) object);
            }
            if (object.getClass().isArray()) {
                return arrayToJson(object);
            }
            if (object instanceof Map) {
                return mapToJson((Map) object);
            }
            if (object instanceof Boolean ||
                    object instanceof Byte ||
                    object instanceof Character ||
                    object instanceof Double ||
                    object instanceof Float ||
                    object instanceof Integer ||
                    object instanceof Long ||
                    object instanceof Short ||
                    object instanceof String) {
                return object;
            }
            if (object.getClass().getPackage().getName().startsWith("java.")) {
                return object.toString();
            }
        } catch (Exception ignored) {
        }
        return null;
    }
}
