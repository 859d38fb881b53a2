package com.sybenex.android.mop;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.List;

/**
 * Facebook and Play Games calls made before NcFacebookSdk.initialize and NcGoogleSdk.initialize, in
 * a class of its own so that nothing in this process has used those modules yet.
 */
public class SocialBeforeInitializeTest extends SdkTest {

    /**
     * A provider login through NcAuth finds the module missing; the module's own calls make its
     * managers on first use and run, the Facebook login asking the default permissions.
     */
    @Test
    public void callsBeforeTheModulesAreInitialised() throws Exception {
        int notInitialized = NcError.Error.NOT_INITIALIZED.getErrorCode();
        assertEquals(notInitialized, call(cb -> NcAuth.loginViaAuthProviderCode(driver.activity(), "facebook", cb)).getError().getInt("error"));
        assertEquals(notInitialized, call(cb -> NcAuth.loginViaAuthProviderCode(driver.activity(), "google", cb)).getError().getInt("error"));

        NcResult facebook = call(cb -> NcFacebookAuth.loginFacebook(driver.activity(), cb));
        assertOk(facebook);
        assertEquals(List.of("email", "public_profile"), driver.outside().getStringArrayListExtra("permissions"));
        NcResult google = call(cb -> NcGoogleAuth.loginGooglePlayGame(driver.activity(), cb));
        assertOk(google);
    }
}
