/*
 * Guards calls to the Facebook app-event bridge behind a check that the Facebook SDK can be
 * initialised. sdkValidated runs FacebookSdk.sdkInitialize with the platform's application context
 * on every call and reports whether it threw. Only when that check passes does FacebookBridge
 * receive the activate, deactivate, event or purchase call. When the check fails, activation calls
 * are skipped silently, while event and purchase logging report NOT_INITIALIZED to the callback.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.sybenex.android.mop.external.FacebookBridge;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

public class FacebookAppEventLoggerManager extends BaseManager {
	private static FacebookAppEventLoggerManager mInstance;
	private static final String TAG = FacebookAppEventLoggerManager.class.getSimpleName();
	private static final String NOT_FOUND_FACEBOOK_SDK = "Can not find facebook sdk";

	private FacebookAppEventLoggerManager() {

	}

	public static FacebookAppEventLoggerManager get() {
		if (mInstance == null) {
			synchronized (FacebookAppEventLoggerManager.class) {
				if (mInstance == null) {
					mInstance = new FacebookAppEventLoggerManager();
				}
			}
		}
		return mInstance;
	}

	private boolean sdkValidated() {
		boolean validated = false;
		Context context = NcPlatformSdk.getApplicationContext();

		try {
			// Any Exception from initialisation is logged as a warning and makes the check fail.
			FacebookSdk.sdkInitialize(context);
			validated = true;
		} catch (Exception e) {
			LogUtils.w(TAG, "Exception : ", e);
		}

		return validated;
	}

	void activateApp(Activity activity) {
		// Nothing happens when the check fails, and no caller is told.
		if (sdkValidated()) {
			FacebookBridge.get().activateApp(activity);
		}
	}

	void deactivateApp(Activity activity) {
		if (sdkValidated()) {
			FacebookBridge.get().deactivateApp(activity);
		}
	}

	void logEvent(Activity activity, String eventName, Double valueToSum, Bundle parameters, NcCallback callback, MetaData meta) {
		if (!sdkValidated()) {
			// Without a callback the failure is neither logged nor reported; meta is read only
			// when a callback exists.
			if (callback != null) {
				LogUtils.w(TAG, NOT_FOUND_FACEBOOK_SDK);
				NcResult ncError = NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.NOT_INITIALIZED, NOT_FOUND_FACEBOOK_SDK);
				callback.onCompleted(ncError);
			}
		} else {
			// On success the callback and meta are handed to FacebookBridge unchanged.
			FacebookBridge.get().logEvent(activity, eventName, valueToSum, parameters, callback, meta);
		}
	}

	void logPurchase(Activity activity, Double purchaseAmount, String currency, Bundle parameters, NcCallback callback, MetaData meta) {
		if (!sdkValidated()) {
			// Same rule as logEvent: the NOT_INITIALIZED error is only built and sent when a
			// callback exists.
			if (callback != null) {
				LogUtils.w(TAG, NOT_FOUND_FACEBOOK_SDK);
				NcResult ncError = NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.NOT_INITIALIZED, NOT_FOUND_FACEBOOK_SDK);
				callback.onCompleted(ncError);
			}
		} else {
			FacebookBridge.get().logPurchase(activity, purchaseAmount, currency, parameters, callback, meta);
		}
	}
}
