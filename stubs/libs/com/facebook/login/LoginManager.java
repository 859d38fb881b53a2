/*
 * A plain stand-in for the Facebook Android SDK's LoginManager: only the members the SDK calls. A
 * login starts the Facebook app's login screen for a result, with the permissions asked in its
 * extras ("permissions"); when that screen answers OK, someone has logged in: the Facebook user
 * the answer names in its "user_id" extra, else the device's one Facebook user, "fb-user-1". Each
 * login makes a new access token that carries that user, "fb-standin-<user>.<random>", the rule
 * the stand-in server goes by to know whose token it is; the token becomes the current one and the
 * registered callback gets it. Any other answer is a cancel.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

public class LoginManager {

    private static final LoginManager instance = new LoginManager();
    /** CallbackManagerImpl's request code for logins. */
    private static final int REQUEST_CODE = 0xface;
    private static final String ACTION = "com.facebook.platform.PLATFORM_ACTIVITY";
    private static final String DEVICE_USER = "fb-user-1";

    private DefaultAudience defaultAudience = DefaultAudience.FRIENDS;
    private LoginBehavior loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return instance;
    }

    /** As in the real one, a later registration on the same manager replaces the earlier one. */
    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK) {
                    callback.onCancel();
                    return true;
                }
                String user = data == null || data.getStringExtra("user_id") == null ? DEVICE_USER : data.getStringExtra("user_id");
                AccessToken accessToken = new AccessToken("fb-standin-" + user + "." + UUID.randomUUID(),
                        FacebookSdk.getApplicationId(), user);
                AccessToken.setCurrentAccessToken(accessToken);
                callback.onSuccess(new LoginResult(accessToken));
                return true;
            }
        });
    }

    public LoginManager setDefaultAudience(DefaultAudience defaultAudience) {
        this.defaultAudience = defaultAudience;
        return this;
    }

    public LoginManager setLoginBehavior(LoginBehavior loginBehavior) {
        this.loginBehavior = loginBehavior;
        return this;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    private void logIn(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(ACTION)
                .putStringArrayListExtra("permissions", new ArrayList<>(permissions))
                .putExtra("default_audience", defaultAudience.name())
                .putExtra("login_behavior", loginBehavior.name()), REQUEST_CODE);
    }
}
