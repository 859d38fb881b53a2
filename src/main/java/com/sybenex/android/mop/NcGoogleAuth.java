/*
 * Static entry points for Google Play Games sign-in: obtaining an authn token, querying login
 * state, logging in and logging out. Each full overload tags MetaData with its method name and
 * domain and wraps the callback via ApiLogHelper. It checks only that the activity is non-null,
 * then forwards to the GoogleAuthManager singleton. The two-argument overloads pass null meta.
 */
package com.sybenex.android.mop;

import android.app.Activity;

import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.Validate;

public class NcGoogleAuth {
    private static final String TAG = NcGoogleAuth.class.getSimpleName();

    public static void getGooglePlayGameAuthnToken(final Activity activity, NcCallback callback) {
        getGooglePlayGameAuthnToken(activity, callback, null);
    }

    public static void getGooglePlayGameAuthnToken(final Activity activity, NcCallback callback, MetaData meta) {
        // meta is reassigned inside the argument list, so the wrapped callback and the later
        // manager call receive the same tagged instance rather than the caller's original.
        callback = ApiLogHelper.wrap(callback, meta = MetaData.get(meta).setApiInfo(TAG, "getGooglePlayGameAuthnToken", NcDomain.NcGoogleAuth_GetGooglePlayGameAuthnToken));

        // With a null activity, isValid is false and the manager is skipped, leaving any report to
        // Validate and the wrapped callback it holds.
        Validate v = new Validate(callback, meta, false);
        v.addValidator(new NotNullValidator("activity", activity));
        if (v.isValid()) GoogleAuthManager.get().getGooglePlayGameAuthnToken(activity, callback, meta);
    }

    public static void getGooglePlayGameLoginState(final Activity activity, NcCallback callback) {
        getGooglePlayGameLoginState(activity, callback, null);
    }

    public static void getGooglePlayGameLoginState(final Activity activity, NcCallback callback, MetaData meta) {
        callback = ApiLogHelper.wrap(callback, meta = MetaData.get(meta).setApiInfo(TAG, "getGooglePlayGameLoginState", NcDomain.NcGoogleAuth_GetGooglePlayGameLoginState));

        Validate v = new Validate(callback, meta, false);
        v.addValidator(new NotNullValidator("activity", activity));
        if (v.isValid()) GoogleAuthManager.get().getGooglePlayGameLoginState(activity, callback, meta);
    }

    public static void loginGooglePlayGame(final Activity activity, NcCallback callback) {
        loginGooglePlayGame(activity, callback, null);
    }

    public static void loginGooglePlayGame(final Activity activity, NcCallback callback, MetaData meta) {
        callback = ApiLogHelper.wrap(callback, meta = MetaData.get(meta).setApiInfo(TAG, "loginGooglePlayGame", NcDomain.NcGoogleAuth_LoginGooglePlayGame));

        Validate v = new Validate(callback, meta, false);
        v.addValidator(new NotNullValidator("activity", activity));
        // Unlike the other three calls, login hands the manager an extra int argument, fixed here
        // at 1; no caller can choose it through this class.
        if (v.isValid()) GoogleAuthManager.get().loginGooglePlayGame(activity, callback, 1, meta);
    }

    public static void logoutGooglePlayGame(final Activity activity, NcCallback callback) {
        logoutGooglePlayGame(activity, callback, null);
    }

    public static void logoutGooglePlayGame(final Activity activity, NcCallback callback, MetaData meta) {
        callback = ApiLogHelper.wrap(callback, meta = MetaData.get(meta).setApiInfo(TAG, "logoutGooglePlayGame", NcDomain.NcGoogleAuth_LogoutGooglePlayGame));

        Validate v = new Validate(callback, meta, false);
        v.addValidator(new NotNullValidator("activity", activity));
        // Logout gets the same activity-only validation as login; no login-state check happens
        // here before forwarding.
        if (v.isValid()) GoogleAuthManager.get().logoutGooglePlayGame(activity, callback, meta);
    }
}
