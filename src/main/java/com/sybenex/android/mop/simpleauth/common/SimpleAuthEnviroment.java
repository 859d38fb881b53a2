/*
 * Lazily created singleton that supplies the API and login-web base URLs. It takes each URL from
 * NcEnvironment and falls back to a built-in default when that value is null or empty.
 */
package com.sybenex.android.mop.simpleauth.common;

import android.text.TextUtils;

import com.sybenex.android.mop.NcEnvironment;

public class SimpleAuthEnviroment {
    private static SimpleAuthEnviroment mInstance;

    private SimpleAuthEnviroment() {

    }

    public static SimpleAuthEnviroment get() {
        // The second null check, made under the class lock, stops a thread that waited on the lock
        // from creating another instance.
        if(mInstance==null) {
            synchronized (SimpleAuthEnviroment.class) {
                if(mInstance==null) {
                    mInstance = new SimpleAuthEnviroment();
                }
            }
        }
        return mInstance;
    }

    public String getApiUrl() {
        return TextUtils.isEmpty(NcEnvironment.get().getApiUrl()) ?  "https://api.service.example" : NcEnvironment.get().getApiUrl();
    }
    public String getLoginWebUrl() {
        return TextUtils.isEmpty(NcEnvironment.get().getLoginWebUrl()) ?  "https://mlogin.service.example" : NcEnvironment.get().getLoginWebUrl();
    }
}
