package com.sybenex.authenticator;

import com.sybenex.authenticator.ui.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, run by the README's start command (not one of the tests): the stand-in server
 * on this machine's port 18080, as the app's settings name it, then the app from its launcher
 * activity, with the fingerprint sensor present and a finger enrolled, until the home screen is up.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppDriver driver = new AppDriver(18080, System.out);
        try {
            AppDriver.fingerprint(true, true);
            // A person closes what the launch shows before the home screen.
            driver.launchToHome(true, 60_000);
            System.out.println("home screen is up");
        } finally {
            driver.stop();
        }
    }
}
