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
            driver.launch();
            // A person closes what the launch shows before the home screen.
            while (driver.runUntil(() -> driver.activity() instanceof HomeActivity || driver.dialog() != null, 60_000)
                    && !(driver.activity() instanceof HomeActivity)) {
                tapThrough(driver);
            }
            if (!(driver.activity() instanceof HomeActivity)) {
                throw new IllegalStateException("the app stopped before the home screen");
            }
            System.out.println("home screen is up");
        } finally {
            driver.stop();
        }
    }

    private static void tapThrough(AppDriver driver) {
        for (String button : new String[]{"ncmop_campaign_close", "layout_permission_agreement_confirm"}) {
            if (driver.dialog().findViewById(id(driver, button)) != null) {
                driver.tap(button);
                return;
            }
        }
        throw new IllegalStateException("the launch stopped at a dialog");
    }

    private static int id(AppDriver driver, String name) {
        return driver.activity().getResources().getIdentifier(name, "id", driver.activity().getPackageName());
    }
}
