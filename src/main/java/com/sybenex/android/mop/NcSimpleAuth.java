/*
 * Routes simple-login requests to SimpleAuthManager through one sequence: tag the metadata with
 * the API name and domain, wrap the callback for API logging, check that an activity was given,
 * then delegate. The class is deprecated, and its two view-specific entry points are private, so
 * only the showLogin overloads are reachable from outside.
 */
package com.sybenex.android.mop;

import android.app.Activity;

import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.Validate;

import java.util.Map;

/**
 * # NC 단순 인증 로그인<br>
 *
 * @deprecated
 */
@Deprecated
@SuppressWarnings("javadoc")
public class NcSimpleAuth {
	private static final String TAG = "NcSimpleAuth";

	/**
	 * Show login, with UI and login options passed in "params"
	 * @deprecated
	 * */
	@Deprecated
	public static void showLogin(Activity activity, Map<String, String> params, NcCallback callback) {
		// Passes null metadata so the four-argument overload builds it through MetaData.get.
		showLogin(activity, params, callback, null);
	}

	/**
	 * Show login, with UI and login options passed in "params"
	 * @deprecated
	 * */
	@Deprecated
	public static void showLogin(Activity activity, Map<String, String> params, NcCallback callback, MetaData metaData) {
		metaData = MetaData.get(metaData).setApiInfo("NcSimpleAuth", "showLogin", NcDomain.NcSimpleAuth_ShowLogin);
		// Wrapping comes before validation so Validate receives the wrapped callback tied to this
		// metadata; a failed check returns without reaching the manager.
		callback = ApiLogHelper.wrap(callback, metaData);

		Validate validate = new Validate(callback, metaData);
		// Params are only recorded for logging; no validator is added for them.
		validate.setLog("params=%s", params);
		validate.addValidator(new NotNullValidator("activity", activity));
		if (!validate.isValid()) {
			return;
		}

		SimpleAuthManager.get().showLogin(activity, params, callback, metaData);
	}

	private static void showLoginView(Activity activity, NcCallback callback) {
		// Unlike showLogin, takes no metadata argument and starts from MetaData.get() with no
		// arguments.
		MetaData metaData = MetaData.get().setApiInfo("NcSimpleAuth", "showLoginView", NcDomain.NcSimpleAuth_ShowLoginView);
		callback = ApiLogHelper.wrap(callback, metaData);

		Validate validate = new Validate(callback, metaData);
		validate.addValidator(new NotNullValidator("activity", activity));
		if (!validate.isValid()) {
			return;
		}

		SimpleAuthManager.get().showLoginView(activity, callback, metaData);
	}

	/**
	 * Same sequence as showLoginView, differing only in API name, domain and manager method.
	 */
	private static void showLoginWebView(Activity activity, NcCallback callback) {
		MetaData metaData = MetaData.get().setApiInfo("NcSimpleAuth", "showLoginWebView", NcDomain.NcSimpleAuth_ShowLoginWebView);
		callback = ApiLogHelper.wrap(callback, metaData);

		Validate validate = new Validate(callback, metaData);
		validate.addValidator(new NotNullValidator("activity", activity));
		if (!validate.isValid()) {
			return;
		}

		SimpleAuthManager.get().showLoginWebView(activity, callback, metaData);
	}
}
