/*
 * A lazily created singleton that fronts the Facebook SDK for the rest of the platform. Simple
 * queries such as the current token, user id and SDK version are answered directly. Login, game
 * requests and share links are packed into a Bundle keyed by an EXTRA_ACTION code and handed to
 * FacebookFragment through Utils.startNcActivity. The read and publish permission lists live on
 * this instance, and the fragment reads them back when it starts a login, so setReadPermissions
 * has to run before logInWithReadPermissions to take effect. Event and purchase logging report
 * their outcome through an optional NcCallback, and when platform logging is on they enable the
 * SDK's APP_EVENTS logging only for the length of the call.
 */
package com.sybenex.android.mop.external;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.LoggingBehavior;
import com.facebook.AccessToken;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.share.widget.ShareDialog;
import com.sybenex.android.mop.MetaData;
import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcEnvironment;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcPlatformSdk;
import com.sybenex.android.mop.Utils;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;

public class FacebookBridge extends BaseProviderBridge {

    private static final String TAG = FacebookBridge.class.getName();

    /**
     * The single shared instance, built on the first get() call.
     */
    private static FacebookBridge instance;

    /**
     * The FacebookSdk.setIsDebugEnabled(true) call runs only once, when the instance is first built, so turning logging on
     * later has no effect on it.
     */
    public static FacebookBridge get() {
        // Double-checked locking: the outer test skips the lock once the instance exists, and the
        // inner test stops two threads that both saw null from each building one.
        if (instance == null) {
            synchronized (FacebookBridge.class) {
                if (instance == null) {
                    instance = new FacebookBridge();

                    if (NcEnvironment.get().getCurrentEnableLog()) {
                        FacebookSdk.setIsDebugEnabled(true);
                    }
                }
            }
        }
        return instance;
    }

    private static final String FACEBOOK_PACKAGE = "com.facebook";

    private static final String FACEBOOK_DOMAIN = "facebook.com";

    private static final String FACEBOOK_PERMISSION_EMAIL = "email";

    private static final String FACEBOOK_PERMISSION_PUBLIC_PROFILE = "public_profile";

    /**
     * Read permissions requested by the read-permission login in FacebookFragment. The constructor
     * seeds the list, and setReadPermissions replaces its contents.
     */
    private ArrayList<String> mReadPermissions = new ArrayList<>();

    /**
     * Publish permissions passed to the publish-permission login. Nothing in this class adds to
     * the list, so it changes only through the reference that getPublishPermissions returns.
     */
    private ArrayList<String> mPublishPermissions = new ArrayList<>();

    private FacebookBridge() {
        if (mReadPermissions == null) {
            mReadPermissions = new ArrayList<>();
        }
        // After construction the read list holds, in order, email and then public_profile.
        mReadPermissions.add(FACEBOOK_PERMISSION_EMAIL);
        mReadPermissions.add(FACEBOOK_PERMISSION_PUBLIC_PROFILE);
    }

    /**
     * Returns true only when FacebookSdk.sdkInitialize(...) completes without throwing. Callers skip their work on false
     * rather than failing.
     */
    private boolean sdkValidated() {
        boolean retVal = false;
        try {
            // This runs on every check rather than once, so each guarded method initialises the
            // SDK with the application context again before using it.
            FacebookSdk.sdkInitialize(NcPlatformSdk.getApplicationContext());
            retVal = true;
        } catch (Exception e) {
            LogUtils.w(TAG, "Exception : ", e);
        }
        return retVal;
    }

    /**
     * Activates app event logging for the given activity.
     */
    public void activateApp(Activity activity) {
        try {
            // The application id is read from the SDK's current configuration. Any exception is
            // logged and swallowed, so callers get no failure signal.
            AppEventsLogger.activateApp(activity, FacebookSdk.getApplicationId());
        } catch (Exception e) {
            LogUtils.e(TAG, "Exception : ", e);
        }
    }

    /**
     * Deactivates app event logging for the given activity.
     */
    public void deactivateApp(Activity activity) {
        try {
            AppEventsLogger.deactivateApp(activity, FacebookSdk.getApplicationId());
        } catch (Exception e) {
            LogUtils.e(TAG, "Exception : ", e);
        }
    }

    /**
     * Nothing starts when SDK validation fails. The filter string is passed through unchanged; the
     * fragment maps only "app_users" and "app_non_users" to a filter, and any other value, null
     * included, means no filter.
     */
    public void gameRequests(Activity activity, String filter) {
        if (sdkValidated()) {
            Bundle bundle = new Bundle();
            bundle.putInt(FacebookFragment.EXTRA_ACTION, FacebookFragment.ACTION_GAME_REQUESTS);
            bundle.putString(FacebookFragment.EXTRA_USER_FILTER, filter);
            Utils.startNcActivity(activity, FacebookFragment.class, bundle);
        }
    }

    /**
     * Null when validation fails, when no token exists, or when isExpired() is true on the token.
     */
    public String getAccessToken() {
        String retVal = null;
        if (sdkValidated()) {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            if (accessToken != null && !accessToken.isExpired()) {
                retVal = accessToken.getToken();
            }
        }
        return retVal;
    }

    /**
     * Returns the live field, not a copy, so a caller's changes affect the next publish login.
     */
    public ArrayList<String> getPublishPermissions() {
        return mPublishPermissions;
    }

    /**
     * Returns the live field, so a caller's changes affect the next read login.
     */
    public ArrayList<String> getReadPermissions() {
        return mReadPermissions;
    }

    public String getSdkVersion() {
        return FacebookSdk.getSdkVersion();
    }

    /**
     * Unlike getAccessToken, this returns the user id even when the token has expired.
     */
    public String getUserId() {
        String retVal = null;
        if (sdkValidated()) {
            FacebookSdk.sdkInitialize(NcPlatformSdk.getApplicationContext());
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            if (accessToken != null) {
                retVal = accessToken.getUserId();
            }
        }
        return retVal;
    }

    /**
     * valueToSum picks the SDK overload: null logs the event with parameters only, otherwise the
     * value is attached. For example, a value of 3.0 for "level_up" logs level_up carrying 3.0.
     */
    public void logEvent(Activity activity, String eventName, Double valueToSum, Bundle parameters, NcCallback callback, MetaData metaData) {
        if (NcEnvironment.get().getCurrentEnableLog()) {
            FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        }
        try {
            AppEventsLogger logger = AppEventsLogger.newLogger(activity);
            if (valueToSum == null) {
                logger.logEvent(eventName, parameters);
            } else {
                logger.logEvent(eventName, valueToSum, parameters);
            }
            if (callback != null) {
                callback.onCompleted(NcResultBuilder.buildSuccess());
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "Exception : ", e);
            if (callback != null) {
                // The error result reads metaData's API domain, so metaData must be non-null
                // whenever a callback is given.
                callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.UNKNOWN, e.toString()));
            }
        } finally {
            if (NcEnvironment.get().getCurrentEnableLog()) {
                FacebookSdk.removeLoggingBehavior(LoggingBehavior.APP_EVENTS);
            }
        }
    }

    /**
     * Only the action code is sent; the fragment reads the publish list from this singleton when
     * it runs.
     */
    public void logInWithPublishPermissions(Activity activity) {
        Bundle bundle = new Bundle();
        bundle.putInt(FacebookFragment.EXTRA_ACTION, FacebookFragment.ACTION_LOGIN_WITH_PUBLISH_PERMISSIONS);
        login(activity, bundle);
    }

    public void logInWithReadPermissions(Activity activity) {
        Bundle bundle = new Bundle();
        bundle.putInt(FacebookFragment.EXTRA_ACTION, FacebookFragment.ACTION_LOGIN_WITH_READ_PERMISSIONS);
        login(activity, bundle);
    }

    public void logPurchase(Activity activity, Double purchaseAmount, String currencyCode, Bundle parameters, NcCallback callback, MetaData metaData) {
        if (NcEnvironment.get().getCurrentEnableLog()) {
            FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        }
        try {
            // BigDecimal.valueOf goes through the Double's decimal string, so 0.99 stays 0.99
            // rather than a long binary expansion. A null amount or an unknown currency code
            // throws, and the catch turns that into an UNKNOWN error on the callback.
            AppEventsLogger.newLogger(activity).logPurchase(BigDecimal.valueOf(purchaseAmount), Currency.getInstance(currencyCode), parameters);
            if (callback != null) {
                callback.onCompleted(NcResultBuilder.buildSuccess());
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "Exception : ", e);
            if (callback != null) {
                callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.UNKNOWN, e.toString()));
            }
        } finally {
            if (NcEnvironment.get().getCurrentEnableLog()) {
                FacebookSdk.removeLoggingBehavior(LoggingBehavior.APP_EVENTS);
            }
        }
    }

    @Override
    protected void login(Activity activity, Bundle bundle) {
        // Overrides the base bridge hook: the given action bundle reaches FacebookFragment only
        // after SDK validation succeeds.
        if (sdkValidated()) {
            Utils.startNcActivity(activity, FacebookFragment.class, bundle);
        }
    }

    /**
     * Cookies are cleared even when validation fails; only the AccessToken.setCurrentAccessToken(null) call depends on it.
     */
    @Override
    public void logout() {
        clearCookies(FACEBOOK_DOMAIN);
        if (sdkValidated()) {
            AccessToken.setCurrentAccessToken(null);
        }
    }

    /**
     * FacebookSdk.sdkInitialize(...) is not wrapped here, so anything it throws reaches the caller. With a null callback
     * the request is still sent and its result is dropped.
     */
    public void revokeFacebookAllPermissions(final NcCallback callback, final MetaData metaData) {
        FacebookSdk.sdkInitialize(NcPlatformSdk.getApplicationContext());
        // Deleting /me/permissions for the current token revokes the app's granted permissions.
        // When the asynchronous request completes, a Graph error maps to
        // FACEBOOK_GRAPH_REQUEST_FAIL with the SDK's message, and anything else maps to success.
        GraphRequest.newDeleteObjectRequest(AccessToken.getCurrentAccessToken(), "/me/permissions", new GraphRequest.Callback() {

            @Override
            public void onCompleted(GraphResponse response) {
                if (callback != null) {
                    if (response.getError() != null) {
                        callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(),
                                NcError.Error.FACEBOOK_GRAPH_REQUEST_FAIL,
                                response.getError().getErrorMessage()));
                    } else {
                        callback.onCompleted(NcResultBuilder.buildSuccess());
                    }
                }
            }

        }).executeAsync();
    }

    /**
     * The read list becomes public_profile followed by the given permissions. Email is dropped
     * unless it is passed again, a null array leaves only public_profile, and duplicates are kept,
     * so ("public_profile", "email") yields public_profile, public_profile, email.
     */
    public void setReadPermissions(String... permissions) {
        mReadPermissions.clear();
        mReadPermissions.add(FACEBOOK_PERMISSION_PUBLIC_PROFILE);
        if (permissions != null) {
            mReadPermissions.addAll(Arrays.asList(permissions));
        }
    }

    /**
     * This path does not call sdkValidated(); the fragment initialises the SDK itself before it
     * shows the dialog. The mode travels as a Serializable and is cast back in the fragment.
     */
    public void showShareLink(Activity activity, String content_url, ShareDialog.Mode dialogMode) {
        Bundle bundle = new Bundle();
        bundle.putInt(FacebookFragment.EXTRA_ACTION, FacebookFragment.ACTION_SHOW_SHARE_LINK);
        bundle.putString(FacebookFragment.EXTRA_SHARE_CONTENT_URL, content_url);
        bundle.putSerializable(FacebookFragment.EXTRA_SHARE_DIALOG_MODE, dialogMode);
        Utils.startNcActivity(activity, FacebookFragment.class, bundle);
    }
}
