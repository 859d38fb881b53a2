/*
 * Holds the console-logging settings, decides whether each log may be sent, and hands approved
 * bodies to ConsoleHttp. initialize must run first: it stores the application context, API key and
 * options. In non-engine mode it also fetches the policy through ScvConfigManager before marking
 * itself ready. In engine mode activation comes from the per-call MetaData; otherwise it comes
 * from the policy, which getActivationStatus refreshes in the background once a refresh is due.
 */
package com.sybenex.android.mop;

import android.content.Context;
import android.text.TextUtils;

import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsoleManager {

	private static ConsoleManager mInstance;
	private static final String TAG = ConsoleManager.class.getSimpleName();
	private String mApiKey;
	private String mScvConfigServerHost;
	private String mTag = null;
	/**
	 * Set from the "by_engine" init option; when true no policy is fetched and each MetaData
	 * decides activation.
	 */
	private boolean mByEngine = false;
	/**
	 * True only after a successful policy fetch or an engine-mode init; background refresh checks
	 * are skipped until then.
	 */
	private boolean mInitialized = false;
	private Context mContext;

	public static ConsoleManager get() {
		if (mInstance == null) {
			synchronized (ConsoleManager.class) {
				if (mInstance == null) {
					mInstance = new ConsoleManager();
				}
			}
		}
		return mInstance;
	}

	private void activate(final NcCallback callback, final MetaData meta) {
		ScvConfigManager.get().getPolicy(callback, meta);
	}

	String getApiKey() {
		return mApiKey;
	}

	boolean getByEngine() {
		return mByEngine;
	}

	Context getContext() {
		return mContext;
	}

	/**
	 * Uses a fresh MetaData, so in engine mode the answer rests on that default object's flag.
	 */
	public boolean getActivationStatus() {
		final MetaData meta = new MetaData();
		return getActivationStatus(meta);
	}

	boolean getActivationStatus(final MetaData meta) {

		boolean eachLogActivated;
		if (mByEngine) {
			eachLogActivated = meta != null ? meta.isEachLogActivated() : false;
		} else {
			// The value returned is read before any refresh starts, so a changed policy only shows
			// up in later calls.
			eachLogActivated = ScvConfigManager.get().isActivatedByPolicy(meta);
			// A refresh runs only when ready, when no refresh is already in flight and when the
			// config manager says one is due. It first asks for the last update time and fetches
			// the full policy only if "policy_changed" is true.
			if (mInitialized && !ScvConfigManager.get().checkDuringRefreshPolicy() && ScvConfigManager.get().needToRefreshPolicy()) {
				ScvConfigManager.get().getLastUpdatedTime(new NcCallback() {
					@Override
					public void onCompleted(NcResult result) {
						if (result.isSucceed()) {
							boolean currentStatus = result.getData().optBoolean("policy_changed");
							if (currentStatus) {
								ScvConfigManager.get().getPolicy(new NcCallback() {
									@Override
									public void onCompleted(NcResult result) {
										LogUtils.d(TAG, "getPolicy is succeed: " + result.isSucceed());
										if(result.isSucceed()) {
											LogUtils.d(TAG, "getPolicy: " + result.getData());
										}
									}
								}, meta);
							}
						}
					}
				}, meta);
			}
		}
		LogUtils.d(TAG, "[activation (" + mInitialized + ")]" + (meta != null ? (NcDomain.valueOf(meta.getApiDomain()) != null ? NcDomain.valueOf(meta.getApiDomain()).name() : "getDomain is null") : "meta is null") + " || " + eachLogActivated);

		return eachLogActivated;
	}

	String getScvConfigServerHost() {
		return mScvConfigServerHost;
	}

	String getTag() {
		return mTag;
	}

	void initialize(final Context context, final String apiKey, final String scvConfigServerHost, Map<String, Object> params, final NcCallback callback, final MetaData meta) {

		// The application context is stored because the static Volley queue in ConsoleHttp is
		// built from it and outlives any activity.
		mContext = context.getApplicationContext();
		mApiKey = apiKey;
		mScvConfigServerHost = scvConfigServerHost;

		// Options of the wrong type, such as a "by_engine" given as a string, are ignored and the
		// defaults stay.
		if (params != null) {
			if (params.containsKey("tag") && params.get("tag") instanceof String) {
				mTag = (String) params.get("tag");
			}
			if (params.containsKey("by_engine") && params.get("by_engine") instanceof Boolean) {
				mByEngine = (boolean) params.get("by_engine");
			}
		}

		boolean activatedByHost = mByEngine;

		if (!activatedByHost) {
			activate(new NcCallback() {
				@Override
				public void onCompleted(NcResult result) {
					if (result.isSucceed()) {
						mInitialized = true;
					} else {
						mInitialized = false;
					}
					// callback is invoked on both paths without a null check, so it must be
					// supplied.
					callback.onCompleted(result);
				}
			}, meta);
		} else {
			mInitialized = true;
			callback.onCompleted(NcResultBuilder.buildSuccess());
		}
	}

	void send(final JSONObject body, final MetaData meta) {

		if (getActivationStatus(meta)) {

			try {
				// A body without a "head" object throws here; the error is logged and the body is
				// still sent without the tag.
				JSONObject header = body.getJSONObject("head");
				if (mTag != null) {
					header.put("tag", mTag);
				}
			} catch (JSONException e) {
				LogUtils.e(TAG, "JSONException ", e);
			}

			// The per-call log URL is used only when the MetaData is activated and has a non-empty
			// URL; otherwise the config manager's log server URL is used.
			String serverHost = meta != null && meta.isEachLogActivated() && !TextUtils.isEmpty(meta.getScvLogUrl()) ? meta.getScvLogUrl() : ScvConfigManager.get().getScvLogServerUrl();
			ConsoleHttp.send(serverHost, body, new ConsoleHttp.ResponseHandler() {
				@Override
				public void onResponse(String json) {
					if (!TextUtils.isEmpty(json)) {
						LogUtils.d(TAG, json);
					}
				}
			});
			LogUtils.d(TAG, "[Send]" + body.toString());
		}
	}
}
