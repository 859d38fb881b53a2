package com.sybenex.android.mop.cligate.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * A small JSON array to go with parser.JSONObject; put never throws.
 */
public class JSONArray {

    private final List<Object> mList = new ArrayList<Object>();

    public JSONArray() {
    }

    /** A null value is stored as JSONObject.NULL. */
    public JSONArray put(Object value) {
        mList.add(value == null ? JSONObject.NULL : value);
        return this;
    }

    public Object opt(int index) {
        return index < 0 || index >= mList.size() ? null : mList.get(index);
    }

    public int length() {
        return mList.size();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < mList.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            JSONObject.writeValue(sb, mList.get(i));
        }
        return sb.append(']').toString();
    }
}
