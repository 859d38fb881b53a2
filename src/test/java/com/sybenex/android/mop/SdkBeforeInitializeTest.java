/*
 * Checks the SDK's gate before initialization in a bare Robolectric application without SdkTest's
 * setup. The single test first shows that a failed initialize leaves the SDK uninitialized. It
 * then checks that each callback call answers NOT_INITIALIZED once and that each getter gives
 * null. Finally it initializes with MetaData and checks that the gate opens.
 */
package com.sybenex.android.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Build;

import com.sybenex.authenticator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The SDK in an app before NcPlatformSdk.initialize has run: SdkTest initialises in its setup, so
 * this class has its own, a plain application and activity only.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkBeforeInitializeTest {

    /**
     * Before initialize every call answers NOT_INITIALIZED (or gives nothing) and starts nothing;
     * initialize with an empty argument throws and leaves it so; initialize, here in its form with
     * MetaData, then lets the calls through.
     */
    @Test
    public void callsBeforeInitializeAnswerNotInitialized() {
        Application app = RuntimeEnvironment.getApplication();
        // Host activity for the calls that need one; its shadow later shows that none of those
        // calls started an activity.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        String appId = app.getString(R.string.settings_app_id);
        String signature = app.getString(R.string.settings_app_signature);

        // An empty app id throws IllegalArgumentException, and isInitialized stays false, so a
        // failed initialize does not count.
        assertThrows(IllegalArgumentException.class, () -> NcPlatformSdk.initialize(app, "", signature, "1.0.0", new MetaData()));
        assertFalse(NcPlatformSdk.isInitialized());

        List<Consumer<NcCallback>> calls = List.of(
                cb -> NcPlatformSdk.callApi("GET", "/mobile_trade/v2.0/policies", null, cb),
                cb -> NcPlatformSdk.openWebView(host, "http://127.0.0.1/web/page", false, cb),
                cb -> NcConfiguration.getConfiguration("1.0.0", null, cb),
                cb -> NcConfiguration.showMaintenanceInfo(host, "1.0.0", "en_US", cb),
                cb -> NcUtil.getDeviceResource(host, 1, null, cb),
                cb -> NcUtil.openAppSettings(host, cb),
                cb -> NcExtra.showGoodReviews(host, cb),
                NcExtra::getGeoLocation);
        // Each answer is checked right after accept with no host run, so every call must answer
        // exactly once before it returns.
        for (Consumer<NcCallback> call : calls) {
            List<NcResult> answers = new ArrayList<>();
            call.accept(answers::add);
            assertEquals("call " + calls.indexOf(call), 1, answers.size());
            // optInt gives 0 when "error" is missing, so a result with no error code fails here;
            // the message names the index of the failing call.
            assertEquals(NcError.Error.NOT_INITIALIZED.getErrorCode(), answers.get(0).getError().optInt("error"));
        }
        assertNull(NcUtil.getDeviceModelName());
        assertNull(NcUtil.getTimeZoneOffset());
        assertNull(NcConfiguration.getConfigurationServerUrl());
        assertNull(shadowOf(host).getNextStartedActivity());

        // Every argument is valid this time, so initialize must succeed.
        NcPlatformSdk.initialize(app, appId, signature, "1.0.0", new MetaData());

        assertTrue(NcPlatformSdk.isInitialized());
        assertEquals(appId, NcPlatformSdk.getAppId());
        assertEquals(Build.MODEL, NcUtil.getDeviceModelName());
        List<NcResult> answers = new ArrayList<>();
        NcPlatformSdk.callApi("GET", "/mobile_trade/v2.0/policies", null, answers::add);
        // The same callApi now gets past the initialization gate and answers INVALID_SESSION,
        // because no user has logged in; this also comes back at once, before any host run.
        assertEquals(NcError.Error.INVALID_SESSION.getErrorCode(), answers.get(0).getError().optInt("error"));
    }
}
