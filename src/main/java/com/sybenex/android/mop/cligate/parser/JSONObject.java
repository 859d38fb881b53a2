/*
 * Holds a JSON object as an insertion-ordered map. put drops the key when the value is null, and
 * accumulate turns repeated keys into a JSONArray. toString writes compact JSON through writeValue
 * and quote, which JSONArray's toString also calls. As a result, nested objects and arrays
 * serialise recursively with the same escaping.
 */
package com.sybenex.android.mop.cligate.parser;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A small JSON object (org.json style, renamed so it cannot clash with Android's org.json): keys
 * keep their order and put never throws. toString() gives compact JSON text.
 */
public class JSONObject {

    /** The JSON null, distinct from a missing key. */
    public static final Object NULL = new Object() {
        @Override
        public String toString() {
            return "null";
        }
    };

    /**
     * LinkedHashMap keeps insertion order, so keys() and toString list keys in the order they were
     * first put.
     */
    private final Map<String, Object> mMap = new LinkedHashMap<String, Object>();

    public JSONObject() {
    }

    public boolean has(String key) {
        return mMap.containsKey(key);
    }

    public Object opt(String key) {
        // A null key gives null here; put, by contrast, throws on a null key.
        return key == null ? null : mMap.get(key);
    }

    public JSONObject optJSONObject(String key) {
        Object value = opt(key);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    /** A null value removes the key. */
    public JSONObject put(String key, Object value) {
        if (key == null) {
            throw new NullPointerException("Null key.");
        }
        if (value == null) {
            mMap.remove(key);
        } else {
            mMap.put(key, value);
        }
        return this;
    }

    /** Adds a value; a second value for the same key turns the entry into a JSONArray. */
    public JSONObject accumulate(String key, Object value) {
        // Worked example for key "a": accumulate 1 gives "a":1; accumulate 2 gives "a":[1,2];
        // accumulate 3 appends, giving [1,2,3]. A null value on an absent key goes through put and
        // so stores nothing.
        Object current = opt(key);
        if (current == null) {
            put(key, value);
        } else if (current instanceof JSONArray) {
            ((JSONArray) current).put(value);
        } else {
            // The value already stored becomes the first array element, and a null new value is
            // stored in the array as NULL.
            put(key, new JSONArray().put(current).put(value));
        }
        return this;
    }

    public Object remove(String key) {
        return mMap.remove(key);
    }

    public Iterator<String> keys() {
        return mMap.keySet().iterator();
    }

    public int length() {
        return mMap.size();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        // The flag puts a comma before every entry except the first. An empty map gives "{}".
        boolean first = true;
        for (Map.Entry<String, Object> entry : mMap.entrySet()) {
            if (!first) {
                sb.append(',');
            }
            first = false;
            quote(sb, entry.getKey());
            sb.append(':');
            writeValue(sb, entry.getValue());
        }
        return sb.append('}').toString();
    }

    static void writeValue(StringBuilder sb, Object value) {
        if (value == null || value == NULL) {
            sb.append("null");
        } else if (value instanceof Double && (((Double) value).isNaN() || ((Double) value).isInfinite())) {
            sb.append("null");
        } else if (value instanceof Number || value instanceof Boolean
                || value instanceof JSONObject || value instanceof JSONArray) {
            // Nested JSONObject and JSONArray values recurse through their own toString. Numbers
            // and booleans go out unquoted.
            sb.append(value.toString());
        } else {
            // Any other type is written as a quoted string of its toString().
            quote(sb, value.toString());
        }
    }

    static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                // A slash is escaped only after '<'. For example, "</a>" becomes "<\/a>", and
                // "a/b" is left as it is.
                case '/':
                    // keeps "</" out of the text
                    if (i > 0 && s.charAt(i - 1) == '<') {
                        sb.append('\\');
                    }
                    sb.append(c);
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    if (c < ' ' || (c >= '\u0080' && c < '\u00a0') || (c >= '\u2000' && c < '\u2100')) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
    }
}
