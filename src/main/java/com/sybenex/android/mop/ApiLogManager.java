/*
 * Builds JSON log records and hands them to ConsoleManager. Each record has a head with device,
 * app and user identifiers and a body with category, type, name and payload. start draws a new
 * sequence id from meta and stores it as the native call sid, and the end overloads reuse that sid
 * for the response, so start must run before end to pair them. The np methods take the sid, group
 * and name from the caller instead. Payloads of two API domains are shortened before they are
 * escaped into the record.
 */
package com.sybenex.android.mop;

import android.os.Build;
import android.text.TextUtils;

import com.sybenex.android.mop.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiLogManager {

    private static final String TAG = "ApiLogManager";

    private static ApiLogManager mInstance;

    /**
     * Request or response marker; its int goes into the body as category.
     */
    enum CATEGORY {
        REQUEST(1), RESPONSE(2);

        final int nativeInt;

        CATEGORY(int nativeInt) {
            this.nativeInt = nativeInt;
        }

        public int get() {
            return nativeInt;
        }
    }

    ;


    /**
     * Record kind, written as the top-level type of the body: API call logs or free-form events.
     */
    enum TYPE {
        API_LOG(100), EVENT_LOG(200);

        final int nativeInt;

        TYPE(int nativeInt) {
            this.nativeInt = nativeInt;
        }

        public int get() {
            return nativeInt;
        }
    }


    /**
     * Written as the head's section: NP for the np methods, NATIVE for start, end and event.
     */
    enum SECTION {
        NP(100), NATIVE(200), ENGINE(300);

        final int nativeInt;

        SECTION(int nativeInt) {
            this.nativeInt = nativeInt;
        }

        public int get() {
            return nativeInt;
        }
    }

    /**
     * Creates the shared instance once, on first use, under the class lock.
     */
    public static ApiLogManager get() {
        if (mInstance == null) {
            synchronized (ApiLogManager.class) {
                if (mInstance == null) {
                    mInstance = new ApiLogManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Builds {type, data}. org.json drops any key whose value is null, so request records carry no
     * response or success key and response records carry no parameters.
     */
    private static JSONObject getBody(CATEGORY category, TYPE type, MetaData meta, String domain, String method, String paramenters, String response, Boolean isSuccess) {
        JSONObject resultObj = new JSONObject();
        JSONObject bodyObj = new JSONObject();
        try {
            bodyObj.put("category", category.get());
            // A domain of 0 or below is left out of the record.
            if (meta.getApiDomain() > 0) {
                bodyObj.put("domain", String.valueOf(meta.getApiDomain()));
            }
            // Group and name given by the caller win if either is non-empty, as with the np
            // methods; otherwise the class and method recorded in meta are used.
            if (!TextUtils.isEmpty(domain) || !TextUtils.isEmpty(method)) {
                bodyObj.put("group", domain);
                bodyObj.put("name", method);
            } else {
                bodyObj.put("group", meta.getApiClass());
                bodyObj.put("name", meta.getApiMethod());
            }
            bodyObj.put("parameters", paramenters);
            bodyObj.put("response", response);
            bodyObj.put("success", isSuccess);

            resultObj.put("type", type.get());
            resultObj.put("data", bodyObj);

        } catch (JSONException e) {
            LogUtils.e(TAG, "getBody JSONException", e);
        }

        return resultObj;
    }

    /**
     * Maps the numeric API domain to NcDomain. When valueOf gives null, or for any domain other
     * than the two listed cases, the content is returned untouched.
     */
    private static JSONObject getFinedContent(int domain, JSONObject content) {
        JSONObject result;
        NcDomain domainInfo = NcDomain.valueOf(domain);
        if (domainInfo != null) {
            switch (domainInfo) {
                case NcUser_UploadMyProfileImage:
                    result = lessenJsonValue(content, new String[]{"image"});
                    break;
                case NcUtil_GetDevicelResource:
                    result = lessenJsonValue(content, new String[]{"resource"});
                    break;
                default:
                    result = content;
                    break;
            }
        } else {
            result = content;
        }

        return result;
    }

	private static JSONObject getHead(SECTION section, int sid, MetaData meta) {
		JSONObject resultObj = new JSONObject();
		JSONObject deviceObj = new JSONObject();
		JSONObject applicationObj = new JSONObject();
		JSONObject filterObj = new JSONObject();

		try {
			// A null or empty log UUID in meta falls back to the map device id, which also fills
			// filter.did.
			String logUuid = !TextUtils.isEmpty(meta.getLogUuid()) ? meta.getLogUuid() : MapManager.get().getMapDeviceId();

			deviceObj.put("id", logUuid);
			deviceObj.put("model", Utils.getDeviceModel());
			deviceObj.put("runtime_platform", "Android");
			deviceObj.put("os", "Android");
			deviceObj.put("os_version", Build.VERSION.RELEASE);
			deviceObj.put("country_code", NcPlatformSdk.getCountryCodeInternal());
			deviceObj.put("timezone_offset", NcUtil.getTimeZoneOffsetInternal());

			applicationObj.put("version", NcPlatformSdk.getAppVersionInternal());
			applicationObj.put("sdk", "Android");
			applicationObj.put("sdk_version", NcPlatformSdk.getSdkVersionInternal());

			// A missing id is written as the string "null", so each of the four filter keys is
			// still present.
			String game_account_id = UserManager.get().getGameAccountId() != null ? UserManager.get().getGameAccountId() : "null";
			String user_id = UserManager.get().getUserId() != null ? UserManager.get().getUserId() : "null";
			String adid = ScvConfigManager.get().getCachedAdid() != null ? ScvConfigManager.get().getCachedAdid() : "null";
			String did = logUuid != null ? logUuid : "null";


			filterObj.put("game_account_id", game_account_id);
			filterObj.put("user_id", user_id);
			filterObj.put("adid", adid);
			filterObj.put("did", did);

			resultObj.put("section", section.get());
			resultObj.put("tid", meta.getLogTid());
			resultObj.put("sid", sid);
			// The time is taken when the record is built, not when the call began.
			resultObj.put("time", System.currentTimeMillis());
			resultObj.put("device", deviceObj);

			resultObj.put("filter", filterObj);
			resultObj.put("application", applicationObj);

			LogUtils.d(TAG, "getHead(" + ScvConfigManager.get().getCachedAdid() + "): " + resultObj);
		} catch (JSONException e) {
			LogUtils.e(TAG, "getHead JSONException", e);
		}

		return resultObj;
	}

    /**
     * Combines head and body into {head, body}; on a JSON error the partly filled object is still
     * returned.
     */
    private static JSONObject getRequestBody(SECTION section, CATEGORY category, TYPE type, int sid, MetaData meta, String domain, String method, String paramenters, String response, Boolean isSuccess) {
        JSONObject result = new JSONObject();
        try {
            JSONObject head = getHead(section, sid, meta);
            JSONObject body = getBody(category, type, meta, domain, method, paramenters, response, isSuccess);

            result.put("head", head);
            result.put("body", body);

        } catch (JSONException e) {
            LogUtils.e(TAG, "getHead JSONException", e);
        }
        return result;
    }

    /**
     * Works on a parsed copy, so the caller's object is not changed. Each listed key holding a
     * string longer than 10 characters becomes its first 10 characters plus "...", so a
     * 5000-character image string becomes 13 characters. Values that are not strings are kept, and
     * on a parse error the original object is returned.
     */
    private static JSONObject lessenJsonValue(JSONObject obj, String[] lessenKeys) {
        JSONObject result = obj;
        try {
            JSONObject copy = new JSONObject(obj.toString());
            for (String key : lessenKeys) {
                if (copy.has(key)) {
                    Object obT = copy.get(key);
                    if (obT instanceof String) {
                        String orgString = copy.getString(key);
                        if (orgString != null && orgString.length() > 10) {
                            copy.put(key, orgString.substring(0, 10).concat("..."));
                        }
                    }
                }
            }
            result = copy;
        } catch (JSONException e) {
            LogUtils.e(TAG, "lessenJsonValue JSONException", e);
        }

        return result;
    }

    private void send(JSONObject body, MetaData meta) {
        ConsoleManager.get().send(body, meta);
    }

    void end(MetaData meta) {
        // Logs a response with no payload, and only when logging is active.
        if (isActive(meta) && meta != null) {
            send(getRequestBody(SECTION.NATIVE, CATEGORY.RESPONSE, TYPE.API_LOG, meta.getNativeCallLogSid(), meta, null, null, null, null, true), meta);
        }
    }

    void end(Object body, MetaData meta) {
        // Escapes the given object into the response field and marks it as successful.
        if (isActive(meta) && meta != null) {
            send(getRequestBody(SECTION.NATIVE, CATEGORY.RESPONSE, TYPE.API_LOG, meta.getNativeCallLogSid(), meta, null, null, null, Utils.getJsonEscapedString(body), true), meta);
        }
    }

    /**
     * Unlike the other end overloads, this one skips isActive, so callers such as ApiLogHelper
     * check it first.
     */
    void end(boolean isSuccess, JSONObject content, MetaData meta) {

        if (meta == null) {
            return;
        }
        content = getFinedContent(meta.getApiDomain(), content);

        send(getRequestBody(SECTION.NATIVE, CATEGORY.RESPONSE, TYPE.API_LOG, meta.getNativeCallLogSid(), meta, null, null, null, Utils.getJsonEscapedString(content), isSuccess), meta);

    }

    public void event(MetaData meta, String[] keys, Object... values) {
        if (meta == null) {
            return;
        }

        JSONObject eventBody = new JSONObject();
        // Pairs keys[i] with values[i]; null values are skipped and the rest are stored by
        // toString, so keys {a,b} with values {1,null} give {"a":"1"}.
        if (keys != null && values != null) {
            try {
                for (int i = 0; i < keys.length; ++i) {
                    String key = keys[i];
                    Object value = values[i];
                    if (value != null) {
                        eventBody.put(key, value.toString());
                    }
                }
            } catch (JSONException e) {
                LogUtils.e(TAG, "event JSONException", e);
            }
        }

        // Events use a fixed sid of 1 rather than a sequence id from meta.
        int sid = 1;

        JSONObject logObj = getFinedContent(meta.getApiDomain(), eventBody);

        // The event body goes in the parameters field of a REQUEST record.
        send(getRequestBody(SECTION.NATIVE, CATEGORY.REQUEST, TYPE.EVENT_LOG, sid, meta, null, null, Utils.getJsonEscapedString(logObj), null, null), meta);

    }

    /**
     * True when meta turns on every log, else the console's status for meta; false for a null meta
     * or when no application context is set.
     */
    public boolean isActive(MetaData meta) {
        boolean result = false;
        if (meta != null) {
            if (meta.isEachLogActivated()) {
                result = true;
            } else {
                if (NcPlatformSdk.getApplicationContext() != null) {
                    result = ConsoleManager.get().getActivationStatus(meta);
                }
            }
        }
        return result;
    }

    /**
     * Response half of an NP call log, sent without an isActive check; the sid, group and name
     * come from the caller rather than from meta.
     */
    public void npLogEnd(int sid, String domain, String method, boolean isSuccess, JSONObject content, MetaData meta) {

        if (meta == null) {
            return;
        }

        content = getFinedContent(meta.getApiDomain(), content);

        send(getRequestBody(SECTION.NP, CATEGORY.RESPONSE, TYPE.API_LOG, sid, meta, domain, method, null, Utils.getJsonEscapedString(content), isSuccess), meta);
    }

    /**
     * Request half of an NP call log; the content goes in the parameters field, with no isActive
     * check.
     */
    public void npLogStart(int sid, String domain, String method, JSONObject content, MetaData meta) {
        if (meta == null) {
            return;
        }

        content = getFinedContent(meta.getApiDomain(), content);

        send(getRequestBody(SECTION.NP, CATEGORY.REQUEST, TYPE.API_LOG, sid, meta, domain, method, Utils.getJsonEscapedString(content), null, null), meta);
    }

    public void start(JSONObject content, MetaData meta) {

        if (meta == null) {
            return;
        }

        // Stores the new sid on meta so the later end call logs its response under the same sid;
        // calling start again before end overwrites it.
        int sid = meta.nextLogSequenceId();
        meta.setNativeCallLogSid(sid);
        content = getFinedContent(meta.getApiDomain(), content);

        send(getRequestBody(SECTION.NATIVE, CATEGORY.REQUEST, TYPE.API_LOG, sid, meta, null, null, Utils.getJsonEscapedString(content), null, null), meta);
    }
}
