/*
 * Holds an optional data object and an optional error object and serializes them into one JSON
 * envelope. A non-null error alone decides failure, so hasError and isSucceed are always opposites
 * and the "result" flag follows the same rule.
 */
package com.sybenex.android.mop;

import com.sybenex.android.mop.apigate.NcJSONObject;

/**
 * NC Result
 * @hide
 */
public class NcResult {
	private static final String TAG = NcResult.class.getSimpleName();

	private NcJSONObject mData;
	private NcJSONObject mError;

	public NcResult(NcJSONObject data, NcJSONObject error) {
		mData = data;
		mError = error;
	}

	/**
	 * Builds a fresh object on each call, so the extra key added by toJsonStringAdditional never
	 * carries into later output; e.g. data {a:1} with no error gives keys "data" and "result" set
	 * to true.
	 */
	private NcJSONObject getJson() {
		NcJSONObject json = new NcJSONObject();
		if (mData != null) json.put("data", mData);
		if (mError != null) {
			json.put("error", mError);
			json.put("result", false);
		} else {
			json.put("result", true);
		}
		return json;
	}

	public NcJSONObject getData() {
		return mData;
	}

	public NcJSONObject getError() {
		return mError;
	}

	public boolean hasError() {
		return mError != null;
	}

	public boolean isSucceed() {
		return mError == null;
	}

	public void setData(NcJSONObject data) {
		mData = data;
	}

	public void setError(NcJSONObject error) {
		mError = error;
	}

	public String toJsonString() {
		return getJson().toString();
	}

	public String toJsonStringAdditional(String key, Object element) {
		NcJSONObject json = getJson();
		json.put(key, element);
		return json.toString();
	}
}
