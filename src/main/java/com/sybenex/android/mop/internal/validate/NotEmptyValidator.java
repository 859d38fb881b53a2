/*
 * Checks that a string, list, map, JSON array or JSON object argument holds at least one character
 * or element, with the five constructors limiting what can be wrapped. The base class holds the
 * name and value. isValid picks the emptiness test by the value's runtime type. The display and
 * JSON methods supply the text used for error reporting and API logging.
 */
package com.sybenex.android.mop.internal.validate;

import android.text.TextUtils;

import com.sybenex.android.mop.Utils;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 빈값 Validator.
 */
public class NotEmptyValidator extends AbstractValidator<Object> {

    public NotEmptyValidator(String name, String value) {
        super(name, value);
    }

    public NotEmptyValidator(String name, List value) {
        super(name, value);
    }

    public NotEmptyValidator(String name, Map value) {
        super(name, value);
    }

    public NotEmptyValidator(String name, JSONArray value) {
        super(name, value);
    }

    public NotEmptyValidator(String name, JSONObject value) {
        super(name, value);
    }

    @Override
    public String getDisplayErrorMessage() {
        return String.format("Argument %s cannot be null or empty.", mName);
    }

    @Override
    public String getDisplayValue() {
        return (mValue == null ? "null" : mValue.toString());
    }

    @Override
    public Object getJsonValue() {
        return Utils.getJsonEscapedString(mValue);
    }

    @Override
    public boolean isValid() {
        // A null value matches no instanceof test and falls to the final branch, so it is invalid.
        // A string of only spaces has nonzero length and passes.
        boolean result = true;
        if (mValue instanceof String) {
            result = !TextUtils.isEmpty((String) mValue);
        } else if (mValue instanceof JSONArray) {
            JSONArray array = (JSONArray) mValue;
            result = array != null && array.length() != 0;
        } else if (mValue instanceof List) {
            List list = (List) mValue;
            result = list != null && list.size() != 0;
        } else if (mValue instanceof Map) {
            Map map = (Map) mValue;
            result = map != null && map.size() != 0;
        } else if (mValue instanceof JSONObject) {
            JSONObject object = (JSONObject) mValue;
            result = object != null && object.length() != 0;
        } else {
            result = false;
        }
        return result;
    }
}
