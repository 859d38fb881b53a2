package com.sybenex.android.mop.external;

import android.app.Activity;
import android.os.Bundle;

import com.sybenex.android.mop.Utils;

/**
 * Base of the bridges to an outside sign-in provider: login starts the provider's fragment with
 * the given arguments, logout ends the provider's session.
 */
public abstract class BaseProviderBridge {

    protected abstract void login(Activity activity, Bundle bundle);

    public abstract void logout();

    /**
     * Expires every cookie the web view holds for the domain, so a later web login starts signed
     * out.
     */
    protected void clearCookies(String domain) {
        Utils.clearCookiesForDomain(domain);
    }
}
