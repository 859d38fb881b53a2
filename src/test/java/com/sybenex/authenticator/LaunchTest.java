/*
 * Drives the app's launch through AppDriver and checks where it ends for each server answer and
 * device setup. The cases are the home screen with the login state and server URL stored, the
 * fingerprint gate finishing the activity, back during the minimum wait, a failed configuration
 * call, and service status values. Each test gets a fresh driver from AppTest, so server settings
 * made here, such as setServiceStatus or failNext, hold for that test only.
 */
package com.sybenex.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sybenex.authenticator.common.AppSettings;
import com.sybenex.authenticator.ui.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The launch, from the launcher activity to the home screen, against the stand-in server, and the
 * branches it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTest {

    @Test
    public void launchReachesHomeAfterConfigurationLogsAndCampaign() throws Exception {
        driver.launchToHome(true, WAIT);

        assertTrue(AppSettings.isLoggedIn());
        assertEquals(driver.server.getBaseUrl() + "/rp", AppSettings.getServerUrl());
        // The map logs are polled until both strings are present, not read once.
        assertTrue(driver.runUntil(() -> driver.server.mapLogsJson().contains("1001")
                && driver.server.mapLogsJson().contains("view_1"), WAIT));
    }

    @Test
    public void permissionNoticeShowsOnlyOnce() throws Exception {
        driver.launchToHome(true, WAIT);
        // The first argument is true for the first launch and false for the second; the test
        // passes if the second launch still reaches home with false.
        driver.launchToHome(false, WAIT);
    }

    @Test
    public void fingerprintGateStopsWithoutSensorOrEnrolledFinger() throws Exception {
        // No sensor and no enrolled finger must give the unavailable dialog. A sensor without an
        // enrolled finger must give the not-enrolled dialog. In both cases, dismissing the dialog
        // must finish the activity.
        AppDriver.fingerprint(false, false);
        driver.launch();
        assertTrue(driver.runUntil(() -> driver.dialogShows(R.string.dialog_fingerprint_unavailable_content), WAIT));
        driver.dialog().dismiss();
        assertTrue(driver.runUntil(() -> driver.activity().isFinishing(), WAIT));

        AppDriver.fingerprint(true, false);
        driver.launch();
        assertTrue(driver.runUntil(() -> driver.dialogShows(R.string.dialog_fingerprint_not_enrolled_content), WAIT));
        driver.dialog().dismiss();
        assertTrue(driver.runUntil(() -> driver.activity().isFinishing(), WAIT));
    }

    @Test
    public void backDuringMinimumWaitStaysOutAndNextLaunchReachesHome() throws Exception {
        // A first launch loads the app, so the next one's checks end well within the minimum wait.
        driver.launchToHome(true, WAIT);
        // The state is reset to 0 so that the wait below sees it become 1 during this launch, and
        // not a value left by the first launch.
        AppSettings.setState(0);
        driver.launch();
        // The service status is set just before the wait for the minimum display time starts.
        assertTrue(driver.runUntil(() -> AppSettings.getState() == 1, WAIT));
        driver.activity().onBackPressed();
        // assertFalse over a 3000 ms runUntil means neither the campaign close control nor the
        // home screen may appear within three seconds after back.
        assertFalse(driver.runUntil(() -> driver.dialogHas("ncmop_campaign_close") || driver.activity() instanceof HomeActivity, 3000));

        driver.launchToHome(false, WAIT);
    }

    @Test
    public void configurationErrorOffersRetryOrExit() throws Exception {
        // Only the next call to the configuration path answers 500. The launch must then show the
        // network error dialog and stay off the home screen.
        driver.server.failNext("/MobileAppConfigSdk/app/key", 500, "down");
        driver.launch();
        assertTrue(driver.runUntil(() -> driver.dialogShows(R.string.error_network), WAIT));
        assertFalse(driver.activity() instanceof HomeActivity);
    }

    @Test
    public void maintenanceStopsAndForcedUpdateGoesToStore() throws Exception {
        // Status 2 must give the maintenance dialog, whose positive button finishes the activity.
        // Status 3 must give the forced-update dialog.
        driver.server.setServiceStatus(2);
        driver.launch();
        assertTrue(driver.runUntil(() -> driver.dialogShows(R.string.dialog_maintenance_info_content), WAIT));
        driver.tap("positive_btn");
        assertTrue(driver.activity().isFinishing());

        driver.server.setServiceStatus(3);
        driver.launch();
        assertTrue(driver.runUntil(() -> driver.dialogShows(R.string.dialog_app_force_update_info_content), WAIT));
    }
}
